package closure;

import app.binding.Binding;
import app.binding.BoundFunction;
import app.binding.FunctionBinding;
import app.binding.PairState;

/**
 * Binds a method reference (FunctionBinding) to its receiver and two arguments, to be posted and
 * run later: the two-argument member of the binding family (ValueBinding takes one, QuadBinding
 * three). The arguments travel in a pooled PairState.
 */
public final class Closures {
    private Closures() {
    }

    public static Binding bind(FunctionBinding function, Object receiver, Object first, Object second) {
        PairState state = (PairState) PairState.FACTORY.acquire();
        state.first = first;
        state.second = second;
        return new BoundFunction(function, receiver, state, 0);
    }
}
