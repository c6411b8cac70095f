package app.arrayutil;

/**
 * A poolable container for exactly four arguments, used by
 * {@link QuaternaryArgCall}.
 */
public class PooledArg4 extends Poolable {

    /**
     * Each arity keeps its own static pool, and this pool's create builds only PooledArg4, which
     * is why the cast in obtain holds.
     */
    private static final ObjectPool pool = new ObjectPool() {
        @Override
        PooledArg4 create() {
            return new PooledArg4();
        }
    };

    /** First argument. */
    public Object first;

    /** Second argument. */
    public Object second;

    /** Third argument. */
    public Object third;

    /** Fourth argument. */
    public Object fourth;

    /**
     * Acquires a {@code PooledArg4} from the pool and populates its argument slots.
     *
     * @param first  the first argument
     * @param second the second argument
     * @param third  the third argument
     * @param fourth the fourth argument
     * @return a configured four-argument container
     */
    public static PooledArg4 obtain(Object first, Object second, Object third, Object fourth) {
        // All four slots are set so no value from an earlier use survives.
        PooledArg4 args = (PooledArg4) pool.acquire();
        args.first = first;
        args.second = second;
        args.third = third;
        args.fourth = fourth;
        return args;
    }

    private PooledArg4() {}
}
