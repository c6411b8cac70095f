/*
 * Collects characters for the current token and emits a Token when flushed; kind 0 means no token
 * is in progress. After a successful flush, reset starts a new buffer and clears the kind and
 * every mode flag.
 */
package lexer;

import java.util.ArrayList;

public final class Tokenizer
{
    public boolean seenDot;
    public int kind;
    public boolean seenExponent;
    public boolean inComment;
    public boolean inString;
    public boolean inEscape;
    public ArrayList<Token> tokens;
    public StringBuilder buffer;

    public final void addToken (int tokenType, String value) {
        tokens.add(new Token(tokenType, value));
    }

    public final void appendChar (char c) {
        buffer.append(c);
    }

    public final void flushToken() {
        // When kind is 0 or the buffer is empty, nothing is emitted or reset, so the flags keep
        // their values.
        if (kind != 0 && buffer.length() > 0) {
            var text = buffer.toString();
            String literal = "true"; 
            int type = kind;
            // identifiers spelling true, false or null become literals (kind 5)
            if (type == 1 && (literal.equals(text) || "false".equals(text) || "null".equals(text))) {
                // A buffer "null" of kind 1 becomes Token(5, "null"), while "nullx" stays kind 1.
                type = 5;
            }
            addToken(type, text);
            reset();
        }
    }

    public final void reset() {
        buffer = new StringBuilder();
        kind = 0;
        seenDot = false;
        seenExponent = false;
        inComment = false;
        inString = false;
        inEscape = false;
    }
}
