package app.binding;

/**
 * Base for deferred calls whose work runs later through invokeBody.
 */
public abstract class Binding extends AbstractFunction {

  /**
   * Replaces the bound arguments. Only bindings that keep their arguments open to change
   * override this; for the others the arguments are fixed when built.
   */
  public void bind(Object instance, Object selector) {
    throw new UnsupportedOperationException("bind not supported by " + getClass().getName());
  }

  /**
   * Delivery of a ResultTask's outcome (DispatchTask kind 1): the result and error become the
   * two arguments, then onComplete runs the binding.
   */
  public final void onResult(Object value, Throwable error) {
    bind(value, error);
  }

  public final void onComplete() {
    execute();
  }

  /**
   * Names a wrapped function for task dumps: "Owner.name" for a function reference, else its
   * toString.
   */
  public static String funcToString(Object function) {
    if (function instanceof kotlin.Function) {
      return AbstractFunction.Companion.describe((kotlin.Function<?>) function);
    }
    return String.valueOf(function);
  }
}
