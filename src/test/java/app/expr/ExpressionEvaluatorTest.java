package app.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The expressions DebugApi.executeRun evaluates: literals, operators, names, reflection, errors (no Android needed). */
public class ExpressionEvaluatorTest {
    private final ExpressionEvaluator ev = new ExpressionEvaluator();

    private String error(String expr) {
        try {
            fail(expr + " gave " + ev.eval(expr));
        } catch (ExpressionException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void operatorsPrecedenceAndNumberTypes() throws Exception {
        assertEquals(7, ev.eval("1 + 2 * 3"));
        assertEquals(9, ev.eval("(1 + 2) * 3"));
        assertEquals(5, ev.eval("10 - 2 - 3"));
        assertEquals(3, ev.eval("7 / 2"));
        assertEquals(3.5, ev.eval("7 / 2.0"));
        assertEquals(2.5f, ev.eval("5f / 2"));
        assertEquals(4294967296L, ev.eval("2147483648 * 2"));
        assertEquals(2, ev.eval("-3 + 5"));
        assertEquals(17, ev.eval("0x10 + 1"));
        assertEquals(4294967295L, ev.eval("0xFFFFFFFF"));
        assertEquals(1500.0, ev.eval("1.5e3"));
        assertEquals("a12", ev.eval("\"a\" + 1 + 2"));
        assertEquals("3a\n", ev.eval("1 + 2 + \"a\\n\""));
        assertEquals('x', ev.eval("'x'"));
        assertEquals(null, ev.eval("   "));
    }

    @Test
    public void namesPresetsAndReflection() throws Exception {
        assertEquals(4, ev.eval("x = 4"));
        assertEquals(16, ev.eval("x * x"));
        ev.presetValues.put("sb", new StringBuilder("ab"));
        assertEquals("abc", ev.eval("sb.append(\"c\").toString()"));
        assertEquals(3, ev.eval("java.lang.Math.max(1, 3)"));
        assertEquals("Object[sb] is preset, you must use another name", error("sb = 1"));
        ev.clearValues();
        assertTrue(ev.getValues().isEmpty());
        assertEquals(1, ev.getPresets().size());
    }

    @Test
    public void errorsNameTheFault() {
        assertEquals("Division by zero", error("1 / 0"));
        assertEquals("Expected ')' after expression", error("(1 + 2"));
        assertEquals("Unexpected end of expression", error("1 +"));
        assertEquals("Invalid assignment expression", error("= 3"));
        assertTrue(error("\"abc").startsWith("Unterminated string literal"));
        assertEquals("Cannot apply '+' operator to java.lang.Boolean and java.lang.Integer", error("true + 1"));
        assertEquals("Cannot apply unary '-' operator to java.lang.String", error("-\"a\""));
    }
}
