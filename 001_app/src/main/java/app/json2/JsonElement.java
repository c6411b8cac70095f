package app.json2;

public abstract class JsonElement extends JsonNode {

    public static final BooleanSerializers Companion = new BooleanSerializers();

    /**
     * The text form of the element, which toString returns unchanged.
     */
    public abstract String content();

    @Override
    public String toString() {
        return content();
    }
}
