package credentials;

/**
 * One piece of data a SASL mechanism asks its handler for (Credentials: the user name,
 * CharPassword: the password, Secret: the realm, EmptySecret: a realm choice).
 */
public interface SensitiveData {
}
