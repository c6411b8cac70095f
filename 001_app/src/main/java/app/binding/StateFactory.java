/*
 * Builds an argument holder by kind: 0 gives SimpleState, 1 SingleValueState, 2 PairState, 3
 * TripleState. Each state class keeps its own factory.
 */
package app.binding;

import sorting.ActionBuilder;

public final class StateFactory extends ActionBuilder {
  public final int kind;

  public StateFactory(int kind) {
    super();
    this.kind = kind;
  }

  @Override
  public final ParcelDecoder create() {
    switch (kind) {
      case 0: return new SimpleState(0);
      case 1: return new SingleValueState(0);
      case 2: return new PairState(0);
      case 3: return new TripleState(0);
      // Any kind outside 0 to 3, such as 4 or -1, yields a BundleState.
      default: return new BundleState(0);
    }
  }
}
