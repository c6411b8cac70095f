/*
 * Function0 whose kind, fixed at construction, selects the single value invoke returns. Kinds 0 to
 * 5 call ClientInfo methods, 6 to 24 return serializers from factory methods or newly built
 * wrappers, and every other kind returns TimezoneInfo.serializer2(). The result is typed Object,
 * so callers cast it to what their kind yields.
 */
package app.data;

import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.DispatchVersion;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.LoginInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.LookupNode;
import com.dorsazo.data.MediaBlockInfo;
import com.dorsazo.data.OldEnv;
import com.dorsazo.data.OnOffs;
import com.dorsazo.data.RedCodeNode;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.SupportDevice;
import com.dorsazo.data.TimezoneInfo;

import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.NullableSerializer;
import kotlinx.serialization.internal.StringSerializer;

public final class InfoSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;

    public InfoSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        Object result;
        switch(this.kind) {
            // Nothing is cached: each call repeats the selected method call or builds new
            // serializer objects.
            case 0:
                result = ClientInfo.buildJsonForApi();
                break;
            case 1:
                result = ClientInfo.currentVersionName();
                break;
            case 2:
                result = ClientInfo.fetchVersionCode();
                break;
            case 3:
                result = ClientInfo.buildDeviceInfo();
                break;
            case 4:
                result = ClientInfo.fetchVersionName();
                break;
            case 5:
                result = ClientInfo.currentVersionCode();
                break;
            case 6:
                // Kinds 6, 7, 9 to 12, 17, 22 and 24 delegate to static methods on the data
                // classes. Kinds 13 to 16 and 19 build list serializers around an element
                // serializer.
                result = ConfigInfo.createChildSerializer();
                break;
            case 7:
                result = DispatchVersion.versionsSerializer();
                break;
            case 8:
                // Kinds 8 and 21 build identical serializers for a list of strings.
                result = new ArrayListSerializer(StringSerializer.INSTANCE);
                break;
            case 9:
                result = EnvInfo.envListSerializer();
                break;
            case 10:
                result = EnvInfo.supportDevicesSerializer();
                break;
            case 11:
                result = EnvInfo.Env.baseUrlsSerializer();
                break;
            case 12:
                result = EnvInfo.Env.ntpServersSerializer();
                break;
            case 13:
                result = new ArrayListSerializer(OldEnv.$serializer.INSTANCE);
                break;
            case 14:
                result = new ArrayListSerializer(SupportDevice.$serializer.INSTANCE);
                break;
            case 15:
                result = new ArrayListSerializer(IntSerializer.INSTANCE);
                break;
            case 16:
                result = new ArrayListSerializer(LoginInfo.Server.$serializer.INSTANCE);
                break;
            case 17:
                result = Lookup.childSerializers2();
                break;
            case 18:
                // NullableSerializer wraps the list serializer so a null list is also accepted
                // when encoding and decoding.
                result = new NullableSerializer(new ArrayListSerializer(LookupNode.$serializer.INSTANCE));
                break;
            case 19:
                result = new ArrayListSerializer(MediaBlockInfo.BlockRecord.$serializer.INSTANCE);
                break;
            case 20:
                // A nullable single string, unlike kinds 8 and 21, which are non-null string
                // lists.
                result = new NullableSerializer(StringSerializer.INSTANCE);
                break;
            case 21:
                result = new ArrayListSerializer(StringSerializer.INSTANCE);
                break;
            case 22:
                result = OnOffs.childSerializers3();
                break;
            case 23:
                result = new NullableSerializer(new ArrayListSerializer(RedCodeNode.$serializer.INSTANCE));
                break;
            case 24:
                result = ScreenInfo.subScreenInfosSerializer();
                break;
            // Reached for 25 and any other unmatched kind, including negative ones, so an
            // out-of-range kind never fails here.
            default:
                result = TimezoneInfo.serializer2();
        }

        return result;
    }
}
