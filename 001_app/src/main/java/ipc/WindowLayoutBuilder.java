package ipc;

import android.os.Bundle;

/**
 * Builds the attributes of a surface the surface-control module shows: the screen it goes to
 * ("gravity"), an id that tells versions apart ("window_id") and the image type ("type": 1 jpeg,
 * 2 png, 3 webp).
 */
public final class WindowLayoutBuilder {
    private final Bundle attributes = new Bundle();

    public WindowLayoutBuilder setGravity(int gravity) {
        attributes.putInt("gravity", gravity);
        return this;
    }

    public WindowLayoutBuilder setWindowId(long windowId) {
        attributes.putLong("window_id", windowId);
        return this;
    }

    public WindowLayoutBuilder setType(int type) {
        attributes.putInt("type", type);
        return this;
    }

    public Bundle build() {
        return new Bundle(attributes);
    }
}
