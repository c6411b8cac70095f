package app.expr;

/**
 * An expression handed to an ExprHandler; it carries no members of its own.
 */
public interface Expression {
}
