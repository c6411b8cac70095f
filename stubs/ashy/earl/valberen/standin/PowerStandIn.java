package ashy.earl.valberen.standin;

import android.content.Context;
import android.os.Parcel;
import android.os.PowerManager;

import java.util.HashMap;

/**
 * Stand-in for the ValbeRen app's "power" module ("ashy.earl.valberen.module.IPowerManagerModule"),
 * used under Robolectric; it is not the real service. It calls the context's PowerManager with the
 * test's own rights; a call that PowerManager refuses is left undone.
 * <p>
 * 1 goToSleep(long time), 2 wakeUp(long time, String reason), 3 reboot(String reason): no result;
 * 4 setInteractive(int): 0 sleeps, else wakes up, as 1 and 2 do; 1 when PowerManager took it;
 * 5 acquireWakeLock(long id, String tag) takes a partial wake lock kept under id, 1 when held;
 * 6 releaseWakeLock(long id): 1 when a lock under id was released.
 */
public final class PowerStandIn extends StandInModule {

    private final HashMap<Long, PowerManager.WakeLock> wakeLocks = new HashMap<>();

    public PowerStandIn(Context context) {
        super(context, "power", ValbeRenStandInService.MODULE + "IPowerManagerModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        switch (code) {
            case 1: {
                long time = data.readLong();
                try {
                    pm.goToSleep(time);
                } catch (RuntimeException ignored) {
                }
                reply.writeNoException();
                return true;
            }
            case 2: {
                long time = data.readLong();
                String reason = data.readString();
                try {
                    pm.wakeUp(time, reason);
                } catch (RuntimeException ignored) {
                }
                reply.writeNoException();
                return true;
            }
            case 3: {
                String reason = data.readString();
                try {
                    pm.reboot(reason);
                } catch (RuntimeException ignored) {
                }
                reply.writeNoException();
                return true;
            }
            case 4: {
                boolean interactive = data.readInt() != 0;
                boolean ok = false;
                try {
                    if (interactive) {
                        pm.wakeUp(android.os.SystemClock.uptimeMillis(), "valberen:setInteractive");
                    } else {
                        pm.goToSleep(android.os.SystemClock.uptimeMillis());
                    }
                    ok = true;
                } catch (RuntimeException ignored) {
                }
                writeBoolean(reply, ok);
                return true;
            }
            case 5: {
                long id = data.readLong();
                String tag = data.readString();
                boolean ok = false;
                try {
                    PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            tag == null ? "valberen:" + id : tag);
                    lock.acquire();
                    PowerManager.WakeLock old;
                    synchronized (wakeLocks) {
                        old = wakeLocks.put(id, lock);
                    }
                    if (old != null && old.isHeld()) {
                        old.release();
                    }
                    ok = true;
                } catch (RuntimeException ignored) {
                }
                writeBoolean(reply, ok);
                return true;
            }
            case 6: {
                long id = data.readLong();
                PowerManager.WakeLock lock;
                synchronized (wakeLocks) {
                    lock = wakeLocks.remove(id);
                }
                boolean ok = false;
                if (lock != null && lock.isHeld()) {
                    try {
                        lock.release();
                        ok = true;
                    } catch (RuntimeException ignored) {
                    }
                }
                writeBoolean(reply, ok);
                return true;
            }
            default:
                return false;
        }
    }
}
