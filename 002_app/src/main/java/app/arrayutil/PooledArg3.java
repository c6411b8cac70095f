package app.arrayutil;

/**
 * Holder for three argument values. The constructor is private, so instances come only from
 * obtain.
 */
public class PooledArg3 extends Poolable {

    private static final ObjectPool pool = new ObjectPool() {
        @Override
        PooledArg3 create() {
            return new PooledArg3();
        }
    };

    /** First argument. */
    public Object first;

    /** Second argument. */
    public Object second;

    /** Third argument. */
    public Object third;

    /**
     * Acquires a {@code PooledArg3} from the pool and populates it with the
     * supplied values.
     *
     * @param first  the first argument
     * @param second the second argument
     * @param third  the third argument
     * @return a configured argument triple
     */
    public static PooledArg3 obtain(Object first, Object second, Object third) {
        // Acquire may hand back a reused instance, so every slot is assigned here to drop earlier
        // values.
        PooledArg3 args = (PooledArg3) pool.acquire();
        args.first = first;
        args.second = second;
        args.third = third;
        return args;
    }

    private PooledArg3() {}
}
