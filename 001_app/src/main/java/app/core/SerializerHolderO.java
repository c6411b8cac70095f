package app.core;

import kotlinx.serialization.KSerializer;

/**
 * Returns the shared serializer instance rather than building a new one.
 */
public final class SerializerHolderO {
    public final KSerializer serializer() {
        return OffRecord.Companion.serializer();
    }
}
