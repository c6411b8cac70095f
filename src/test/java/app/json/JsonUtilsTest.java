package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import org.junit.Test;

public class JsonUtilsTest {
    private static JsonObject parse(String s) {
        return JsonElementKt.getJsonObject(Json.Default.parseToJsonElement(s));
    }

    @Test
    public void missingOrNullFieldsReadAsDefaults() {
        JsonObject o = parse("{\"a\":null,\"n\":\"x\",\"i\":7,\"l\":9000000000}");
        assertEquals("", JsonUtilsKt.getString(o, "missing"));
        assertEquals("", JsonUtilsKt.getString(o, "a"));
        assertEquals(5, JsonUtilsKt.getInt(o, "missing", 5));
        assertEquals(5, JsonUtilsKt.getInt(o, "n", 5));
        assertEquals(7, JsonUtilsKt.getInt(o, "i", 5));
        assertEquals(0L, JsonUtilsKt.getLong(o, "missing"));
        assertEquals(9000000000L, JsonUtilsKt.getLong(o, "l"));
        assertNull(JsonUtilsKt.getObject(o, "n"));
    }
}
