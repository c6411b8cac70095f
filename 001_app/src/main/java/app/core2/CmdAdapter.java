package app.core2;

/**
 * Holds the object a posted callback acts on; target may be null when the object went away.
 */
public final class CmdAdapter {
    public Object target;

    public CmdAdapter(Object target) {
        this.target = target;
    }
}
