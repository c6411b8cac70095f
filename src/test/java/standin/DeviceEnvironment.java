package standin;

import android.os.Environment;
import java.io.File;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's data partition, for every test and the start (robolectric.properties): /data, whose
 * space is that of the file system holding the app's data (this machine has no /data).
 */
@Implements(Environment.class)
public class DeviceEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File getDataDirectory() {
        return new File("/data") {
            @Override
            public long getTotalSpace() {
                return RuntimeEnvironment.getApplication().getDataDir().getTotalSpace();
            }

            @Override
            public long getFreeSpace() {
                return RuntimeEnvironment.getApplication().getDataDir().getFreeSpace();
            }

            @Override
            public long getUsableSpace() {
                return RuntimeEnvironment.getApplication().getDataDir().getUsableSpace();
            }
        };
    }
}
