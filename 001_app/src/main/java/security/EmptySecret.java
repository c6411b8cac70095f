/*
 * Marker-only secret type: SensitiveData and Serializable with no fields.
 */
package security;

import java.io.Serializable;

import credentials.SensitiveData;

public final class EmptySecret implements SensitiveData, Serializable {}
