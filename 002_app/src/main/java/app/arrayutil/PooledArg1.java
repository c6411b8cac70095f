package app.arrayutil;

/**
 * Holder for one argument value. The constructor is private, so instances come only from obtain.
 */
public class PooledArg1 extends Poolable {

    private static final ObjectPool pool = new ObjectPool() {
        @Override
        PooledArg1 create() {
            return new PooledArg1();
        }
    };

    /** The single argument value. */
    public Object value;

    /**
     * Acquires a {@code PooledArg1} from the pool and sets its arguments.
     *
     * @param value the first argument
     * @return the configured argument container
     */
    public static PooledArg1 obtain(Object value) {
        PooledArg1 args = (PooledArg1) pool.acquire();
        // A reused instance keeps its earlier value until this assignment overwrites it.
        args.value = value;
        return args;
    }

    private PooledArg1() {}
}
