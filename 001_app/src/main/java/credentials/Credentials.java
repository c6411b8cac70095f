/*
 * Username and password holder marked SensitiveData; the one-string constructor throws
 * IllegalArgumentException on an empty value.
 */
package credentials;

import java.io.Serializable;

public final class Credentials implements SensitiveData, Serializable
{
    public String username;
    public String password;

    public Credentials (String value) {
        if (value.length() == 0) {
            throw new IllegalArgumentException("auth.14");
        }
    }

    public Credentials() {}
}
