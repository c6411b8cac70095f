package app.json2;

import kotlinx.serialization.KSerializer;

/**
 * Always returns the one shared BooleanSerializer instance.
 */
public final class BooleanSerializers
{
    public final KSerializer serializer() {
        return BooleanSerializer.INSTANCE;
    }
}
