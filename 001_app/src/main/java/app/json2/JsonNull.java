package app.json2;

import kotlinx.serialization.KSerializer;

public final class JsonNull extends JsonElement {
    public static final JsonNull INSTANCE = new JsonNull();

    @Override
    public final String content() {
        // The literal JSON null text, which toString in JsonElement returns.
        return "null";
    }

    public final KSerializer serializer() {
        return NullSerializer.INSTANCE;
    }
}
