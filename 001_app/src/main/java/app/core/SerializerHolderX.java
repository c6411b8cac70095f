package app.core;

import kotlinx.serialization.KSerializer;

/**
 * Returns the shared serializer instance rather than building a new one.
 */
public final class SerializerHolderX {
    public final KSerializer serializer() {
        return ConnectionRecord.Companion.serializer();
    }
}
