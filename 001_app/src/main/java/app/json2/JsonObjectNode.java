package app.json2;

import monitor.SystemApiImpl;

/**
 * Adds no behaviour of its own; only passes both arguments to JsonCodec.
 */
public final class JsonObjectNode extends JsonCodec
{
    public JsonObjectNode(final JsonSource source, final SystemApiImpl systemApi) {
        super(source, systemApi);
    }
}
