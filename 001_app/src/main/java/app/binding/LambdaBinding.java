/*
 * Binding with no extra arguments: invoking it applies the function to the stored value and an
 * empty SimpleState from the kind-0 factory, and returns the function's result.
 */
package app.binding;

public final class LambdaBinding extends Binding {
  public final FunctionBinding function;
  public final Object value;
  public final SimpleState holder;

  public LambdaBinding(FunctionBinding function, Object value) {
    super();
    SimpleState state = (SimpleState) SimpleState.FACTORY.acquire();
    this.function = function;
    this.value = value;
    this.holder = state;
  }

  @Override
  public final Object invokeBody() {
    SimpleState state = this.holder;
    return this.function.apply(this.value, state);
  }
}
