package app.arrayutil;

/**
 * Static factories only, one per arity. Each new node takes its argument container from that
 * arity's pool. If tracing is on, it also takes a call record at construction.
 */
public abstract class CallFactory {

    /** Creates an execution node with an empty argument container. */
    public static NoArgCall noArgCall(NoArgTarget target, Object receiver) {
        return new NoArgCall(target, receiver);
    }

    /** Creates an execution node backed by a pooled single-argument container. */
    public static UnaryArgCall unaryArgCall(UnaryTarget target, Object receiver, Object value) {
        return new UnaryArgCall(target, receiver, value);
    }

    /** Creates an execution node backed by a pooled two-argument container. */
    public static BinaryArgCall binaryArgCall(BinaryTarget target, Object receiver, Object first, Object second) {
        return new BinaryArgCall(target, receiver, first, second);
    }

    /** Creates an execution node backed by a pooled three-argument container. */
    public static TernaryArgCall ternaryArgCall(TernaryTarget target, Object receiver, Object first, Object second, Object third) {
        return new TernaryArgCall(target, receiver, first, second, third);
    }

    /** Creates an execution node backed by a pooled four-argument container. */
    public static QuaternaryArgCall quaternaryArgCall(QuaternaryTarget target, Object receiver, Object first, Object second, Object third, Object fourth) {
        return new QuaternaryArgCall(target, receiver, first, second, third, fourth);
    }
}
