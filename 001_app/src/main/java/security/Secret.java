/*
 * Serializable SensitiveData holder for a single public string value.
 */
package security;

import java.io.Serializable;

import credentials.SensitiveData;

public final class Secret implements SensitiveData, Serializable
{
    public String value;
}
