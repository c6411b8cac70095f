package app.core;

import kotlinx.serialization.KSerializer;

/**
 * Returns the shared serializer instance rather than building a new one.
 */
public final class SerializerHolderL {
    public final KSerializer serializer() {
        return CallInfo.Companion.serializer();
    }
}
