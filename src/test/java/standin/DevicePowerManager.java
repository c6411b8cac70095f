package standin;

import android.os.PowerManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * PowerManager as on a device, for every test and the start (robolectric.properties): goToSleep and
 * wakeUp (the ValbeRen stand-in's power module calls them) turn the screen off and on.
 */
@Implements(PowerManager.class)
public class DevicePowerManager extends ShadowPowerManager {
    @Implementation
    protected void goToSleep(long time) {
        setIsInteractive(false);
    }

    @Implementation
    protected void wakeUp(long time, String reason) {
        setIsInteractive(true);
    }
}
