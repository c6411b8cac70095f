package app.util;

/** Takes one value (DelayedTask kind 1 hands it the owner). */
public interface ValueHandler {
    void handle(Object value);
}
