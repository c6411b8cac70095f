package eval;

/**
 * A placeholder parameter type for MethodCache: in the requested parameter types it matches
 * whatever type the method declares at that position. It is never instantiated.
 */
public final class EvalException {
    private EvalException() {
    }
}
