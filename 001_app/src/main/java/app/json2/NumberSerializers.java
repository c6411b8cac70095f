package app.json2;

import kotlinx.serialization.KSerializer;

public final class NumberSerializers
{
    /**
     * Always returns the one shared DoubleSerializer instance.
     */
    public final KSerializer serializer() {
        return DoubleSerializer.INSTANCE;
    }
}
