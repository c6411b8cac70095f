package app.json2;

import kotlinx.serialization.KSerializer;

public final class TextSerializers
{
    /**
     * Always returns the one shared StringSerializer instance.
     */
    public final KSerializer serializer() {
        return StringSerializer.INSTANCE;
    }
}
