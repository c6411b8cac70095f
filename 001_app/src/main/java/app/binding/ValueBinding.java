/*
 * Binding with one extra argument stored in a SingleValueState from the kind-1 factory. Invoking
 * it applies the function to the bound value and that state, and returns the function's result.
 */
package app.binding;

public final class ValueBinding extends Binding {
  public final FunctionBinding function;
  public final Object value;
  public final SingleValueState holder;

  public ValueBinding(FunctionBinding function, Object value, Object value2) {
    super();
    SingleValueState state = (SingleValueState) SingleValueState.FACTORY.acquire();
    state.value = value2;
    this.function = function;
    this.value = value;
    this.holder = state;
  }

  @Override
  public final Object invokeBody() {
    SingleValueState state = this.holder;
    return this.function.apply(this.value, state);
  }
}
