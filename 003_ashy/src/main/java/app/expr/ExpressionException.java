/*
 * Checked exception for expression failures; besides the plain message constructor, two factories
 * build messages for a failed reflective field access and for a field missing from a class.
 */
package app.expr;

public final class ExpressionException extends Exception {

    public ExpressionException(String message) {
        super(message);
    }

    public static ExpressionException accessFailure(
            ReflectiveOperationException e, String expression, Class targetClass, String fieldName) {
        // The reflective exception's message is appended, but the exception is not attached as the
        // cause.
        return new ExpressionException(
                "Access " + targetClass.getName() + "." + fieldName +
                "[" + expression + "] failed: " + e.getMessage());
    }

    public static ExpressionException fieldNotFound(
            String expression, Class targetClass, String fieldName) {
        return new ExpressionException(
                "No field[" + fieldName + "] found in class[" + targetClass.getName() + "], path:" + expression);
    }
}
