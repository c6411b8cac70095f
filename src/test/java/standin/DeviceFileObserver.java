package standin;

import android.os.FileObserver;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

/**
 * FileObserver as on a device, for every test (robolectric.properties): watching a path that does
 * not exist (e.g. /data/anr on this host) watches nothing, where Robolectric's shadow throws.
 */
@Implements(FileObserver.class)
public class DeviceFileObserver extends ShadowFileObserver {
    @Implementation
    @Override
    protected synchronized void startWatching() throws IOException {
        try {
            super.startWatching();
        } catch (NoSuchFileException e) {
            // inotify refuses a missing path and the observer stays silent
        }
    }
}
