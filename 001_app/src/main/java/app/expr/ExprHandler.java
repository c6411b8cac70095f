package app.expr;

/**
 * Something that takes expressions: isActive says whether it takes any now, accept offers one
 * (true when taken), release hands one back (flag: whether it was used).
 */
public interface ExprHandler {
    boolean isActive();

    boolean accept(Expression expr);

    void release(Expression expr, boolean flag);
}
