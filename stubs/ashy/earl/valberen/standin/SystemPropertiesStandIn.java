package ashy.earl.valberen.standin;

import android.content.Context;
import android.os.Parcel;
import android.os.SystemProperties;

/**
 * Stand-in for the ValbeRen app's "system-properties" module
 * ("ashy.earl.valberen.module.ISystemPropertiesModule"), used under Robolectric; it is not the real
 * service. It goes through android.os.SystemProperties with the test's own rights.
 * <p>
 * Code 1 setProperty(String key, String value) replies 1 when set and 0 when SystemProperties
 * refused it (a null value sets ""); 2 getProperty(String key, String def) replies the value or
 * def.
 */
public final class SystemPropertiesStandIn extends StandInModule {

    public SystemPropertiesStandIn(Context context) {
        super(context, "system-properties", ValbeRenStandInService.MODULE + "ISystemPropertiesModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        switch (code) {
            case 1: {
                String key = data.readString();
                String value = data.readString();
                boolean ok;
                try {
                    SystemProperties.set(key, value == null ? "" : value);
                    ok = true;
                } catch (RuntimeException e) {
                    ok = false;
                }
                reply.writeNoException();
                reply.writeInt(ok ? 1 : 0);
                return true;
            }
            case 2: {
                String key = data.readString();
                String def = data.readString();
                reply.writeNoException();
                reply.writeString(SystemProperties.get(key, def));
                return true;
            }
            default:
                return false;
        }
    }
}
