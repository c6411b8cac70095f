/*
 * Immutable lexer token pairing a numeric kind with its text; equality and hashing use both, and
 * toString shows the kind by name.
 */
package lexer;


public final class Token
{
    public final int kind;
    public final String text;

    public Token (final int type, final String text) {
        this.kind = type;
        this.text = text;
    }

    @Override
    public final boolean equals (final Object o) {
        if (this == o) {
            return true;
        }
        // Token is final, so this getClass test matches only Token objects.
        if (o == null || o.getClass() != Token.class) {
            return false;
        }
        var token = (Token)o;
        // Text comparison is case-sensitive, so "Null" and "null" are different tokens.
        return kind == token.kind && text.equals(token.text);
    }

    @Override
    public final int hashCode() {
        // Equal tokens (same kind and text) hash alike.
        return (Integer.hashCode(kind) * 0x1f) + text.hashCode();
    }

    @Override
    public final String toString() {
        final String kind;
        // Kinds 1 to 9 have names, so Token(5, "true") prints "LITERAL: true"; any other kind
        // prints as "null".
        switch (this.kind) {
            case 1:
                kind = "IDENTIFIER";
                break;
            case 6:
                kind = "OPERATOR";
                break;
            case 9:
                kind = "QUERY";
                break;
            case 2:
                kind = "NUMBER";
                break;
            case 5:
                kind = "LITERAL";
                break;
            case 7:
                kind = "SEPARATOR";
                break;
            case 4:
                kind = "CHAR_LITERAL";
                break;
            case 8:
                kind = "WHITESPACE";
                break;
            case 3:
                kind = "STRING_LITERAL";
                break;
            default:
                kind = "null";
        }
        return new StringBuilder().append(kind).append(": ").append(text).toString();
    }
}
