package app.bridge;

public interface Validator {
    /**
     * Reports whether value is accepted for the given id.
     */
    boolean matches(String value, String id);
}
