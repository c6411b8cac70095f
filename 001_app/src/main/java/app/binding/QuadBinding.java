/*
 * Binding with four arguments: the first is kept as the value and the other three fill a
 * TripleState's first, second and third slots. Invoking it applies the function to the value and
 * that state and returns the result.
 */
package app.binding;

public final class QuadBinding extends Binding {
  public final FunctionBinding function;
  public final Object value;
  public final TripleState holder;

  public QuadBinding(FunctionBinding function, Object value, Object value2,
                     Object value3, Object value4) {
    super();
    TripleState state = (TripleState) TripleState.FACTORY.acquire();
    state.first = value2;
    state.second = value3;
    state.third = value4;
    this.function = function;
    this.value = value;
    this.holder = state;
  }

  @Override
  public final Object invokeBody() {
    TripleState state = this.holder;
    return this.function.apply(this.value, state);
  }
}
