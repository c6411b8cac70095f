package app.expr;

// Simple custom exception
public final class EmptyResultException extends Exception {
}
