/*
 * Checked exception for lexer failures, with two factories that build messages for failed
 * reflective access and for missing fields.
 */
package lexer;

import app.util.StringFormat;

import app.util4.Helpers;

public final class LexerException extends Exception
{
    public static LexerException accessFailure
        (final ReflectiveOperationException ex, final String part, final Class<?> type, final String mode)
    {
        // The message names the type, the mode and the part, and carries the reflective
        // exception's own message.
        return new LexerException(Helpers.finish
            (StringFormat.startBuilder("Access ", type.getName(), ".", mode, "["), part, "] failed: ", ex.getMessage())
        );
    }

    public static LexerException missingField (final Class<?> type, final String path, final String name) {
        // The path is appended after the class name.
        return new LexerException(StringFormat.startBuilder
            ("No field[", name, "] found in class[", type.getName(), "], path:").append(path).toString()
        );
    }

    public LexerException (final String message) {
        super(message);
    }
}
