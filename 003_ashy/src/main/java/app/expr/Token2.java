/*
 * Immutable token from the expression scanner, a kind code plus its text, compared by value;
 * toString prints a readable kind name.
 */
package app.expr;

public final class Token2 {
    public final String text;
    public final int kind;

    public Token2(int type, String text) {
        this.kind = type;
        this.text = text;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || Token2.class != obj.getClass()) return false;
        Token2 token2 = (Token2) obj;
        // text must be non-null for equals and hashCode to work.
        return this.kind == token2.kind && this.text.equals(token2.text);
    }

    @Override
    public final int hashCode() {
        // Kind 0 makes hashCode throw NullPointerException. Other kinds add (kind - 1) * 31 to the
        // text hash, so kind 1 uses the text hash alone.
        int result = this.kind;
        if (result != 0) {
            return this.text.hashCode() + ((result - 1) * 31);
        }
        throw null;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        String typeStr = "null";
        // Kinds 1 to 9 map to names and any other prints as "null"; Token2(6, "+=") gives
        // "OPERATOR: +=".
        switch (this.kind) {
            case 1: {
                typeStr = "IDENTIFIER";
                break;
            }
            case 2: {
                typeStr = "NUMBER";
                break;
            }
            case 3: {
                typeStr = "STRING_LITERAL";
                break;
            }
            case 4: {
                typeStr = "CHAR_LITERAL";
                break;
            }
            case 5: {
                typeStr = "LITERAL";
                break;
            }
            case 6: {
                typeStr = "OPERATOR";
                break;
            }
            case 7: {
                typeStr = "SEPARATOR";
                break;
            }
            case 8: {
                typeStr = "WHITESPACE";
                break;
            }
            case 9: {
                typeStr = "QUERY";
                break;
            }
        }
        return sb.append(typeStr).append(": ").append(this.text).toString();
    }
}
