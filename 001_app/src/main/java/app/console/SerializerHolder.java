package app.console;

import kotlinx.serialization.KSerializer;

public final class SerializerHolder {
    public final KSerializer serializer() {
        return WifiConfig.Companion.serializer();
    }
}
