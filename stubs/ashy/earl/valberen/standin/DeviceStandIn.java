package ashy.earl.valberen.standin;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Parcel;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ValbeRen app's small device modules, used under Robolectric; it is not the real
 * service. Each call goes through the context's own system services with the test's rights; what
 * they refuse, and every code not listed, gets the plain reply (0 / false / none).
 * <ul>
 * <li>"activity" (IActivityManagerModule): 1 sendBroadcast(int present + Intent) sends it, 1 when
 * sent; 2 forceStop(String pkg, int userId) force-stops the package, 1 when
 * done; 11: 0.
 * <li>"alarm" (IAlarmManagerModule): 1 setTime(long millis) sets the clock, 1 when done;
 * 2 setTimeZone(String zone) sets the zone, 1 when done.
 * <li>"window" (IWindowManagerModule): 1 getDisplayRotation: the frozen user rotation, else the
 * default display's rotation; 3 setDisplayRotation(int) freezes the rotation as the window manager
 * does (accelerometer_rotation 0, user_rotation), 1 when done; 2, 4 setDisplayParams(int, int): 0
 * (not done).
 * <li>"surface-control" (ISurfaceControlModule): 11 the ids of the display manager's displays;
 * 1 resizeLayer, 2 attachSurface: 0 (not done).
 * <li>"phone-subscription" (IPhoneSubscriptionModule): 2 the active subscriptions (empty when
 * none or not readable).
 * <li>"phone-telephony" (IPhoneTelephonyModule): 1 setDataEnabled(int) replies 1 when done;
 * 2 with (subId, enabled) sets mobile data for subId, with (subId) it is getSignalStrength: both
 * reply 0 (no signal strength); 3 isDataEnabled(int subId); 4 getPhoneNumber: the line-1 number,
 * or null.
 * </ul>
 */
public final class DeviceStandIn extends StandInModule {

    public DeviceStandIn(Context context, String name) {
        super(context, name, descriptorOf(name));
        if ("phone-telephony".equals(name)) {
            nullStringCodes(4);
        }
    }

    private static String descriptorOf(String name) {
        switch (name) {
            case "activity":
                return ValbeRenStandInService.MODULE + "IActivityManagerModule";
            case "alarm":
                return ValbeRenStandInService.MODULE + "IAlarmManagerModule";
            case "window":
                return ValbeRenStandInService.MODULE + "IWindowManagerModule";
            case "surface-control":
                return ValbeRenStandInService.MODULE + "ISurfaceControlModule";
            case "phone-subscription":
                return ValbeRenStandInService.MODULE + "IPhoneSubscriptionModule";
            default:
                return ValbeRenStandInService.MODULE + "IPhoneTelephonyModule";
        }
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        switch (name) {
            case "activity":
                return activity(code, data, reply);
            case "alarm":
                return alarm(code, data, reply);
            case "window":
                return window(code, data, reply);
            case "surface-control":
                return surfaceControl(code, reply);
            case "phone-subscription":
                return phoneSubscription(code, reply);
            default:
                return phoneTelephony(code, data, reply);
        }
    }

    private boolean activity(int code, Parcel data, Parcel reply) {
        switch (code) {
            case 1: {
                Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                boolean ok = false;
                if (intent != null) {
                    try {
                        context.sendBroadcast(intent);
                        ok = true;
                    } catch (RuntimeException ignored) {
                    }
                }
                writeBoolean(reply, ok);
                return true;
            }
            case 2: {
                String pkg = data.readString();
                boolean ok = false;
                try {
                    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).forceStopPackage(pkg);
                    ok = true;
                } catch (RuntimeException ignored) {
                }
                writeBoolean(reply, ok);
                return true;
            }
            default:
                return false;
        }
    }

    private boolean alarm(int code, Parcel data, Parcel reply) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean ok = false;
        switch (code) {
            case 1: {
                long millis = data.readLong();
                try {
                    am.setTime(millis);
                    ok = true;
                } catch (RuntimeException ignored) {
                }
                break;
            }
            case 2: {
                String zone = data.readString();
                try {
                    am.setTimeZone(zone);
                    ok = true;
                } catch (RuntimeException ignored) {
                }
                break;
            }
            default:
                return false;
        }
        writeBoolean(reply, ok);
        return true;
    }

    private boolean window(int code, Parcel data, Parcel reply) {
        android.content.ContentResolver cr = context.getContentResolver();
        if (code == 3) {
            int r = data.readInt();
            writeBoolean(reply, r >= 0 && r <= 3
                    && android.provider.Settings.System.putInt(cr, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0)
                    && android.provider.Settings.System.putInt(cr, android.provider.Settings.System.USER_ROTATION, r));
            return true;
        }
        if (code != 1) {
            return false;
        }
        int rotation = 0;
        if (android.provider.Settings.System.getInt(cr, android.provider.Settings.System.ACCELEROMETER_ROTATION, 1) == 0) {
            reply.writeNoException();
            reply.writeInt(android.provider.Settings.System.getInt(cr, android.provider.Settings.System.USER_ROTATION, 0));
            return true;
        }
        try {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                rotation = display.getRotation();
            }
        } catch (RuntimeException ignored) {
        }
        reply.writeNoException();
        reply.writeInt(rotation);
        return true;
    }

    private boolean surfaceControl(int code, Parcel reply) {
        if (code != 11) {
            return false;
        }
        long[] ids;
        try {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = dm.getDisplays();
            ids = new long[displays.length];
            for (int i = 0; i < displays.length; i++) {
                ids[i] = displays[i].getDisplayId();
            }
        } catch (RuntimeException e) {
            ids = new long[0];
        }
        reply.writeNoException();
        reply.writeLongArray(ids);
        return true;
    }

    private boolean phoneSubscription(int code, Parcel reply) {
        if (code != 2) {
            return false;
        }
        List<SubscriptionInfo> list = null;
        try {
            list = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        } catch (RuntimeException ignored) {
        }
        reply.writeNoException();
        reply.writeTypedList(list != null ? list : new ArrayList<SubscriptionInfo>());
        return true;
    }

    private boolean phoneTelephony(int code, Parcel data, Parcel reply) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (code) {
            case 1: {
                boolean enable = data.readInt() != 0;
                boolean ok = false;
                try {
                    tm.setDataEnabled(enable);
                    ok = true;
                } catch (RuntimeException ignored) {
                }
                writeBoolean(reply, ok);
                return true;
            }
            case 2: {
                int subId = data.readInt();
                // Two ints: the setter (subId, enabled); one int: getSignalStrength(subId).
                if (data.dataAvail() >= 4) {
                    boolean enable = data.readInt() != 0;
                    try {
                        (subId >= 0 ? tm.createForSubscriptionId(subId) : tm).setDataEnabled(enable);
                    } catch (RuntimeException ignored) {
                    }
                }
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            }
            case 3: {
                int subId = data.readInt();
                boolean enabled = false;
                try {
                    TelephonyManager forSub = subId >= 0 ? tm.createForSubscriptionId(subId) : tm;
                    enabled = forSub.isDataEnabled();
                } catch (RuntimeException ignored) {
                }
                writeBoolean(reply, enabled);
                return true;
            }
            case 4: {
                String number = null;
                try {
                    number = tm.getLine1Number();
                } catch (RuntimeException ignored) {
                }
                reply.writeNoException();
                reply.writeString(number);
                return true;
            }
            default:
                return false;
        }
    }
}
