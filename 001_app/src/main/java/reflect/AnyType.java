package reflect;

/**
 * Stands for "any type" in a parameter type list matched by MethodCache: a parameter whose listed
 * type is AnyType.class matches whatever the method declares there.
 */
public final class AnyType {
    private AnyType() {
    }
}
