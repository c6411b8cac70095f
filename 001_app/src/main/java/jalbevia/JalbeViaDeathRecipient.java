/*
 * Reacts to the death of the control service linked by JalbeViaManager. When the cookie matches,
 * it logs and clears the manager's service under the manager's lock, so later calls return their
 * defaults.
 */
package jalbevia;

import android.os.IHwBinder;
import android.util.Log;

public final class JalbeViaDeathRecipient implements IHwBinder.DeathRecipient {

    public final JalbeViaManager owner;

    public JalbeViaDeathRecipient(JalbeViaManager owner) {
        this.owner = owner;
    }

    @Override
    public void serviceDied(long cookie) {
        if (1000L != cookie)
            return;

        String str = "system control service died cookie: " + cookie;
        Log.e("JalbeViaManager", str);
        synchronized (owner.lock) {
            owner.service = null;
        }

    }
}
