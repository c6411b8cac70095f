/*
 * Evaluates text expressions against a shared variable table. eval splits the string into Token2
 * tokens with a hand-written scanner driven by TokenState, then passes them, with a snapshot of
 * the preset and stored values, to ExpressionEvaluator2, and stores the result under the name the
 * parser reports. Presets and stored values live in two maps guarded by the instance lock, and
 * getInstance offers one lazily created shared evaluator. The static coerce and convertArguments
 * adapt argument objects to parameter types, converting between numeric boxes through Number's
 * xxxValue methods.
 */
package app.expr;

import app.device.EmptyDeviceApi;

import java.util.ArrayList;
import java.util.HashMap;

public final class ExpressionEvaluator {
    /**
     * Published through double-checked locking in getInstance; volatile makes the fully built
     * object visible to threads that skip the lock.
     */
    public static volatile ExpressionEvaluator instance;
    /**
     * Names that eval may read but refuses to assign; eval throws if the parser reports one of
     * these names.
     */
    public final HashMap presetValues = new HashMap();
    /**
     * Results stored by eval under the parser's reported name; in the evaluation context these
     * override presets of the same name.
     */
    public final HashMap values = new HashMap();
    public final EmptyDeviceApi lexer = new EmptyDeviceApi();

    /**
     * Returns the box of the primitive targetType for value, or null when it cannot. Numeric
     * targets accept any Number through its xxxValue method, so Double 3.9 becomes Integer 3 and
     * Long 300 becomes Byte 44. boolean and char accept only their own boxes, and a null value, a
     * non-primitive targetType or void all give null. The same object comes back when no
     * conversion was needed, which lets convertArguments tell converted arguments from
     * passed-through ones.
     */
    public static Object coerce(Class targetType, Object value) {
        if (targetType == Integer.TYPE) {
            if (value instanceof Integer) return value;
            if (value instanceof Number) return Integer.valueOf(((Number) value).intValue());
        } else if (targetType == Long.TYPE) {
            if (value instanceof Long) return value;
            if (value instanceof Number) return Long.valueOf(((Number) value).longValue());
        } else if (targetType == Float.TYPE) {
            if (value instanceof Float) return value;
            if (value instanceof Number) return Float.valueOf(((Number) value).floatValue());
        } else if (targetType == Double.TYPE) {
            if (value instanceof Double) return value;
            if (value instanceof Number) return Double.valueOf(((Number) value).doubleValue());
        } else if (targetType == Boolean.TYPE) {
            if (value instanceof Boolean) return value;
        } else if (targetType == Character.TYPE) {
            if (value instanceof Character) return value;
        } else if (targetType == Byte.TYPE) {
            if (value instanceof Byte) return value;
            if (value instanceof Number) return Byte.valueOf(((Number) value).byteValue());
        } else if (targetType == Short.TYPE) {
            if (value instanceof Short) return value;
            if (value instanceof Number) return Short.valueOf(((Number) value).shortValue());
        }
        return null;
    }

    public static ExpressionEvaluator getInstance() {
        if (instance != null) return instance;
        synchronized (ExpressionEvaluator.class) {
            // The second check under the lock stops two threads that both saw null from creating
            // two instances.
            if (instance != null) return instance;
            instance = new ExpressionEvaluator();
            return instance;
        }
    }

    // Returns the number of arguments that had to be converted, or -1 if one cannot be converted
    public static int convertArguments(Class[] targetTypes, Object[] args, Object[] converted) {
        // targetTypes and converted need at least args.length entries, and converted is filled in
        // place, so it is complete only when the result is not -1. Example: targetTypes {int,
        // String, Integer} with args {Long 5, "a", Double 2.0} gives converted {Integer 5, "a",
        // Integer 2} and returns 2, because only the String passed through unchanged.
        if (args.length == 0) return 0;
        int count = 0;
        for (int i = 0; i < args.length; i++) {
            Class targetType = targetTypes[i];
            Object arg = args[i];
            if (targetType.isPrimitive()) {
                Object coerced = coerce(targetType, arg);
                // A null or unconvertible argument for a primitive parameter, such as a String for
                // an int, fails the whole conversion.
                if (coerced == null) return -1;
                converted[i] = coerced;
                // A box of exactly the primitive type is stored as it is and is not counted.
                if (coerced == arg) {
                    continue;
                }
            } else {
                // null fits any reference parameter and is not counted.
                if (arg == null) {
                    converted[i] = null;
                    continue;
                } else if (targetType.isAssignableFrom(arg.getClass())) {
                    converted[i] = arg;
                    continue;
                } else if (targetType == Integer.class || targetType == Long.class ||
                        targetType == Float.class || targetType == Double.class ||
                        targetType == Boolean.class || targetType == Character.class ||
                        targetType == Byte.class || targetType == Short.class) {
                    try {
                        // Each wrapper class has a public static TYPE field holding its primitive
                        // class, so Integer.class leads to int.class and coerce's rules apply.
                        Class wrapperType = (Class) targetType.getField("TYPE").get(null);
                        Object coerced = coerce(wrapperType, arg);
                        if (coerced == null) return -1;
                        // The coerced value is reboxed as the wrapper type, and the argument
                        // counts as converted.
                        if (targetType == Integer.class) converted[i] = ((Number) coerced).intValue();
                        else if (targetType == Long.class) converted[i] = ((Number) coerced).longValue();
                        else if (targetType == Float.class) converted[i] = ((Number) coerced).floatValue();
                        else if (targetType == Double.class) converted[i] = ((Number) coerced).doubleValue();
                        else if (targetType == Boolean.class) converted[i] = (Boolean) coerced;
                        else if (targetType == Character.class) converted[i] = (Character) coerced;
                        else if (targetType == Byte.class) converted[i] = ((Number) coerced).byteValue();
                        else if (targetType == Short.class) converted[i] = ((Number) coerced).shortValue();
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        return -1;
                    }
                } else {
                    // Any other reference type that the argument is not an instance of fails the
                    // conversion.
                    return -1;
                }
            }
            count++;
        }
        return count;
    }

    /**
     * Only stored values are dropped; presets stay.
     */
    public final synchronized void clearValues() {
        values.clear();
    }

    public final Object eval(String expr) throws ExpressionException {
        // Blank input yields null without touching the tables or the parser; a null expr throws
        // NullPointerException here.
        if (expr.trim().isEmpty()) return null;
        HashMap context;
        // The context is a snapshot taken under the lock, with presets first so that a stored
        // value of the same name wins. Parsing then runs unlocked and does not see concurrent
        // changes.
        synchronized (this) {
            context = new HashMap(presetValues);
            context.putAll(values);
        }
        // Scanner state: state 0 means no token in progress, 1 an identifier, 2 a number; inNumber
        // and seenDecimal track whether the current number already has its decimal point.
        TokenState tokenizer = new TokenState();
        tokenizer.tokens = new ArrayList();
        tokenizer.buffer = new StringBuilder();
        tokenizer.state = 0;
        tokenizer.inString = false;
        tokenizer.inChar = false;
        tokenizer.pending = false;
        tokenizer.inNumber = false;
        tokenizer.seenDecimal = false;
        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            // While a string or char literal is open, each character goes to the matching literal
            // handler instead of being classified.
            if (tokenizer.inString) {
                EmptyDeviceApi.processDoubleQuote(ch, tokenizer);
            } else if (tokenizer.inChar) {
                EmptyDeviceApi.processSingleQuote(ch, tokenizer);
            } else {
                // Token types: 1 identifier, 2 number, 6 operator, 7 separator, 8 whitespace, 9 query
                int charType;
                // Letters, '_' and '$' count as identifier characters. Any other character that is
                // not a digit or space is an operator, unless it is one of the listed brackets or
                // punctuation marks, which are separators.
                if (Character.isWhitespace(ch)) {
                    charType = 8;
                } else if (Character.isDigit(ch)) {
                    charType = 2;
                } else if (!Character.isLetter(ch) && ch != '_' && ch != '$') {
                    if (ch != '(' && ch != ')' && ch != '[' && ch != ']' && ch != '{'
                            && ch != '}' && ch != ',' && ch != ';' && ch != '.') {
                        charType = 6;
                    } else {
                        charType = 7;
                    }
                } else {
                    charType = 1;
                }
                // An opening quote is handed to the literal handler before its class is used.
                if (ch == '"') {
                    EmptyDeviceApi.processDoubleQuote(ch, tokenizer);
                } else if (ch == '\'') {
                    EmptyDeviceApi.processSingleQuote(ch, tokenizer);
                } else if (charType == 8) {
                    // Whitespace only ends the current token; no whitespace tokens are ever
                    // emitted.
                    tokenizer.flushToken();
                } else {
                    // A character belongs to a number if it is a digit, a '.' directly before a
                    // digit, or, once a number has started, a '.', an exponent letter or a float
                    // suffix. In "a.b" the dot is a separator, but in ".5" it starts a number.
                    boolean numberPart = charType == 2
                            || (ch == '.' && i + 1 < expr.length() && Character.isDigit(expr.charAt(i + 1)))
                            || (tokenizer.inNumber && (ch == '.' || ch == 'e' || ch == 'E'
                            || EmptyDeviceApi.isFloatSuffix(ch)));
                    if (!numberPart) {
                        if (ch == '*') {
                            // "*field", "*method", "*constructor" and "*inner" (or just their first letter) form query tokens
                            int end = i + 1;
                            if (end < expr.length()) {
                                char kind = expr.charAt(end);
                                // Example: in "obj*method" the '*' and the word become the single
                                // query token "*m", and i jumps to the word's last letter. "*mx"
                                // gives "*m" and continues at 'x', while "*x" or a trailing '*'
                                // falls through to ordinary operator handling.
                                if (kind != 'f' && kind != 'm' && kind != 'c' && kind != 'i') {
                                    end = i;
                                } else {
                                    tokenizer.flushToken();
                                    // The test i + n < length checks that the whole word, which
                                    // ends at index i + n, lies inside the string before
                                    // startsWith compares it.
                                    if (kind == 'f' && i + 5 < expr.length() && expr.startsWith("field", end)) {
                                        tokenizer.addToken(9, "*f");
                                        end = i + 5;
                                    } else if (kind == 'm' && i + 6 < expr.length() && expr.startsWith("method", end)) {
                                        tokenizer.addToken(9, "*m");
                                        end = i + 6;
                                    } else if (kind == 'c' && i + 11 < expr.length()
                                            && expr.startsWith("constructor", end)) {
                                        tokenizer.addToken(9, "*c");
                                        end = i + 11;
                                    } else if (kind == 'i' && i + 5 < expr.length() && expr.startsWith("inner", end)) {
                                        tokenizer.addToken(9, "*i");
                                        end = i + 5;
                                    } else {
                                        // A lone letter, or a word that does not match, yields the
                                        // short form and skips only that letter.
                                        tokenizer.addToken(9, "*" + kind);
                                    }
                                }
                                if (end != i) {
                                    i = end;
                                    continue;
                                }
                            }
                        }
                        // Only identifier characters reach this call, since every digit was routed
                        // to the number branch.
                        if (charType != 6 && charType != 7) {
                            EmptyDeviceApi.processTokenType(ch, charType, tokenizer);
                            continue;
                        }
                        // Two-character operators are recognised here: the assignment forms, ==,
                        // !=, >=, <=, &&, ||, ++ and --. Anything else, including << and **, comes
                        // out as one-character tokens, so "a<=b" gives "a", "<=", "b".
                        if (charType == 6 && i + 1 < expr.length()) {
                            char nextCh = expr.charAt(i + 1);
                            boolean compound = ((ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%'
                                    || ch == '&' || ch == '|' || ch == '^') && nextCh == '=')
                                    || ((ch == '=' || ch == '!' || ch == '>' || ch == '<') && nextCh == '=')
                                    || (ch == '&' && nextCh == '&')
                                    || (ch == '|' && nextCh == '|')
                                    || (ch == '+' && nextCh == '+')
                                    || (ch == '-' && nextCh == '-');
                            if (compound) {
                                tokenizer.flushToken();
                                tokenizer.addToken(6, "" + ch + nextCh);
                                // Skips the second character, which is already part of the token.
                                i++;
                                continue;
                            }
                        }
                        tokenizer.flushToken();
                        tokenizer.addToken(charType, String.valueOf(ch));
                        continue;
                    }
                    // Number characters continue an identifier already in progress, so "x1" stays
                    // one identifier.
                    if (tokenizer.buffer.length() > 0 && tokenizer.state == 1) {
                        EmptyDeviceApi.processTokenType(ch, 1, tokenizer);
                    } else if (ch == '.') {
                        boolean digitFollows = i + 1 < expr.length() && Character.isDigit(expr.charAt(i + 1));
                        // The first '.' inside a number becomes its decimal point and a second one
                        // ends the number: "1.2.3" gives "1.2" and then ".3" when a digit follows;
                        // otherwise the dot becomes a separator.
                        if (tokenizer.inNumber && !tokenizer.seenDecimal) {
                            tokenizer.appendChar(ch);
                            tokenizer.seenDecimal = true;
                        } else if (digitFollows) {
                            tokenizer.flushToken();
                            tokenizer.flushToken();
                            tokenizer.state = 2;
                            tokenizer.appendChar(ch);
                            tokenizer.inNumber = true;
                            tokenizer.seenDecimal = true;
                        } else {
                            tokenizer.flushToken();
                            tokenizer.addToken(7, String.valueOf(ch));
                        }
                    } else {
                        // An exponent takes the 'e', an optional sign and the following digits in
                        // one step and moves i to the last digit, so "2.5e-3" becomes the single
                        // number "2.5e-3". An 'e' at the very end of the input skips this block.
                        if (tokenizer.inNumber && (ch == 'e' || ch == 'E')) {
                            int j = i + 1;
                            if (j < expr.length()) {
                                // Exponent with optional sign
                                tokenizer.appendChar(ch);
                                char sign = expr.charAt(j);
                                if (sign == '+' || sign == '-') {
                                    tokenizer.appendChar(sign);
                                    j = i + 2;
                                }
                                boolean hasDigits = false;
                                while (j < expr.length() && Character.isDigit(expr.charAt(j))) {
                                    tokenizer.appendChar(expr.charAt(j));
                                    j++;
                                    hasDigits = true;
                                }
                                if (hasDigits) {
                                    i = j - 1;
                                }
                                continue;
                            }
                        }
                        // A character accepted by isFloatSuffix is appended and closes the number
                        // at once: it is emitted as a NUMBER token and the scanner is reset.
                        if (tokenizer.inNumber && EmptyDeviceApi.isFloatSuffix(ch)) {
                            tokenizer.appendChar(ch);
                            tokenizer.addToken(2, tokenizer.buffer.toString());
                            tokenizer.reset();
                        } else if (Character.isDigit(ch)) {
                            // A digit extends a number in progress; otherwise it flushes the
                            // previous token and starts a new number.
                            if (tokenizer.state == 2) {
                                tokenizer.appendChar(ch);
                            } else {
                                tokenizer.flushToken();
                                tokenizer.state = 2;
                                tokenizer.appendChar(ch);
                                tokenizer.inNumber = true;
                                tokenizer.seenDecimal = false;
                                // After a leading 0, an x or b prefix switches to reading hex or
                                // binary digits directly. Any other next character lets the loop
                                // carry on normally, so "012" is read digit by digit.
                                if (ch == '0' && i + 1 < expr.length()) {
                                    // Hexadecimal (0x) and binary (0b) literals
                                    char radix = expr.charAt(i + 1);
                                    if (radix != 'x' && radix != 'X') {
                                        if (radix != 'b' && radix != 'B') {
                                            continue;
                                        }
                                        tokenizer.appendChar(radix);
                                        i += 2;
                                        for (; i < expr.length(); i++) {
                                            char digit = expr.charAt(i);
                                            if (digit != '0' && digit != '1') {
                                                break;
                                            }
                                            tokenizer.appendChar(expr.charAt(i));
                                        }
                                    } else {
                                        tokenizer.appendChar(radix);
                                        i += 2;
                                        for (; i < expr.length(); i++) {
                                            char digit = expr.charAt(i);
                                            if (!Character.isDigit(digit) && (digit < 'a' || digit > 'f')
                                                    && (digit < 'A' || digit > 'F')) {
                                                break;
                                            }
                                            tokenizer.appendChar(expr.charAt(i));
                                        }
                                    }
                                    // The scan stops on the first non-digit or at the end, and
                                    // stepping back lets the loop's increment land on that
                                    // character: "0x1F+y" yields "0x1F", and '+' is handled next.
                                    i--;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Whatever is still buffered at the end becomes the last token, with true, false and null
        // promoted to LITERAL as in flushToken; an open string or char literal throws instead.
        if (tokenizer.buffer.length() > 0) {
            if (tokenizer.inString) {
                throw new ExpressionException("Unterminated string literal: " + tokenizer.buffer);
            }
            if (tokenizer.inChar) {
                throw new ExpressionException("Unterminated character literal: " + tokenizer.buffer);
            }
            if (tokenizer.state != 0) {
                String text = tokenizer.buffer.toString();
                if (tokenizer.state == 1 && ("true".equals(text) || "false".equals(text) || "null".equals(text))) {
                    tokenizer.addToken(5, text);
                } else {
                    tokenizer.addToken(tokenizer.state, text);
                }
            }
        }
        ExpressionEvaluator2 parser = new ExpressionEvaluator2(tokenizer.tokens, context);
        Object result = parser.parseAssignment();
        String varName = parser.lastName;
        // When the parser reports a name, the result is stored under it. A preset name is rejected
        // and nothing is stored, although the expression has already been evaluated.
        if (varName != null) {
            synchronized (this) {
                if (presetValues.containsKey(varName)) {
                    throw new ExpressionException("Object[" + varName + "] is preset, you must use another name");
                }
                values.put(varName, result);
            }
        }
        return result;
    }

    /**
     * Returns a copy, so callers may change it without affecting the evaluator.
     */
    public final synchronized HashMap getValues() {
        return new HashMap(values);
    }

    /**
     * Also a copy; the live preset map is reached only through the public field.
     */
    public final synchronized HashMap getPresets() {
        return new HashMap(presetValues);
    }
}
