package ipc;

import android.os.Bundle;

/**
 * Builds the attributes of a surface the surface-control module shows: the screen it goes to
 * ("gravity"), an id that tells versions apart ("window_id") and the image type ("type": 1 jpeg,
 * 2 png, 3 webp).
 */
public final class WindowLayoutBuilder {
    private final Bundle attributes = new Bundle();
    /** The rotation animation a screen rotator asks for (DeviceRotation: 0, 2 or 3); -1 for none. */
    public int animation = -1;
    /** The layout mode a screen rotator asks for (Tx3288Rotation: 2 for orientations 3 and 4); -1 for none. */
    public int layoutMode = -1;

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
        Bundle bundle = new Bundle(attributes);
        if (animation >= 0) {
            bundle.putInt("animation", animation);
        }
        if (layoutMode >= 0) {
            bundle.putInt("layout_mode", layoutMode);
        }
        return bundle;
    }
}
