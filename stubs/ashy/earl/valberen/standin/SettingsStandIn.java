package ashy.earl.valberen.standin;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Parcel;
import android.provider.Settings;

/**
 * Stand-in for the ValbeRen app's "settings" module ("ashy.earl.valberen.module.ISettingsModule"),
 * used under Robolectric; it is not the real service. It reads and writes android.provider.Settings
 * through the context's content resolver, with the test's own rights (the user id is not used).
 * Type 1 System, 2 Secure, 3 Global.
 * <p>
 * Code 1 setSetting(int type, int userId, String key, String value) replies 1 when written and 0
 * when the write failed or the type is unknown; 2 getSetting(int type, int userId, String key)
 * replies the string (null when unset); 3 deleteSetting(String key) clears a System setting (type
 * 1, the only one the clients delete) and replies 1.
 */
public final class SettingsStandIn extends StandInModule {

    public SettingsStandIn(Context context) {
        super(context, "settings", ValbeRenStandInService.MODULE + "ISettingsModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        switch (code) {
            case 1: {
                int type = data.readInt();
                data.readInt();
                String key = data.readString();
                String value = data.readString();
                boolean ok;
                try {
                    ok = put(resolver, type, key, value);
                } catch (RuntimeException e) {
                    ok = false;
                }
                reply.writeNoException();
                reply.writeInt(ok ? 1 : 0);
                return true;
            }
            case 2: {
                int type = data.readInt();
                data.readInt();
                String key = data.readString();
                String value;
                switch (type) {
                    case 1:
                        value = Settings.System.getString(resolver, key);
                        break;
                    case 2:
                        value = Settings.Secure.getString(resolver, key);
                        break;
                    case 3:
                        value = Settings.Global.getString(resolver, key);
                        break;
                    default:
                        value = null;
                        break;
                }
                reply.writeNoException();
                reply.writeString(value);
                return true;
            }
            case 3: {
                String key = data.readString();
                boolean ok;
                try {
                    ok = put(resolver, 1, key, null);
                } catch (RuntimeException e) {
                    ok = false;
                }
                reply.writeNoException();
                reply.writeInt(ok ? 1 : 0);
                return true;
            }
            default:
                return false;
        }
    }

    private static boolean put(ContentResolver resolver, int type, String key, String value) {
        switch (type) {
            case 1:
                return Settings.System.putString(resolver, key, value);
            case 2:
                return Settings.Secure.putString(resolver, key, value);
            case 3:
                return Settings.Global.putString(resolver, key, value);
            default:
                return false;
        }
    }
}
