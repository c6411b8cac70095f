package app.arrayutil;

/**
 * Holder for two argument values. The constructor is private, so instances come only from obtain.
 */
public class PooledArg2 extends Poolable {

    private static final ObjectPool pool = new ObjectPool() {
        @Override
        public PooledArg2 create() {
            return new PooledArg2();
        }
    };

    /** First argument. */
    public Object first;

    /** Second argument. */
    public Object second;

    /**
     * Acquires a {@code PooledArg2} from the pool and populates it with the
     * supplied values.
     *
     * @param first  the first argument
     * @param second the second argument
     * @return a configured argument pair
     */
    public static PooledArg2 obtain(Object first, Object second) {
        // Acquire may return a previously used instance, so both fields are overwritten before it
        // is handed out.
        PooledArg2 args = (PooledArg2) pool.acquire();
        args.first = first;
        args.second = second;
        return args;
    }

    private PooledArg2() {}
}
