/*
 * Password holder marked SensitiveData and Serializable; its constructor throws
 * IllegalArgumentException on an empty string.
 */
package credentials;

import java.io.Serializable;

public final class CharPassword implements SensitiveData, Serializable
{
    public char[] chars;

    public CharPassword (String value) {
        if (value.length() == 0) {
            throw new IllegalArgumentException("auth.14");
        }
    }
}
