/*
 * Slotless pooled argument container, passed so no-argument targets still receive one through the
 * shared invoke signature.
 */
package app.arrayutil;

public class EmptyArgs extends Poolable {

    private static final ObjectPool pool = new ObjectPool() {
        @Override
        EmptyArgs create() {
            return new EmptyArgs();
        }
    };

    public static EmptyArgs obtain() {
        return (EmptyArgs)pool.acquire();
    }

    private EmptyArgs() {}
}
