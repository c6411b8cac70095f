package checks;

/**
 * Null checks and failure reporting, in the argument order this library calls them (kotlin's
 * Intrinsics does the same with the value first).
 */
public final class Checks {
    private Checks() {
    }

    /**
     * Trims this class's frames from the stack trace, so the failure points at the caller.
     */
    public static <T extends Throwable> T report(T throwable) {
        StackTraceElement[] trace = throwable.getStackTrace();
        int skip = 0;
        while (skip < trace.length && Checks.class.getName().equals(trace[skip].getClassName())) {
            skip++;
        }
        if (skip > 0) {
            StackTraceElement[] rest = new StackTraceElement[trace.length - skip];
            System.arraycopy(trace, skip, rest, 0, rest.length);
            throwable.setStackTrace(rest);
        }
        return throwable;
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw report(new NullPointerException());
        }
    }

    /**
     * expression names what produced value, for the message.
     */
    public static void checkValue(String expression, Object value) {
        if (value == null) {
            throw report(new NullPointerException(expression + " must not be null"));
        }
    }
}
