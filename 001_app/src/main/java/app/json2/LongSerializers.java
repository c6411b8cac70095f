package app.json2;

import kotlinx.serialization.KSerializer;

public final class LongSerializers
{
    /**
     * Always returns the one shared LongSerializer instance.
     */
    public final KSerializer serializer() {
        return LongSerializer.INSTANCE;
    }
}
