package app.dispatch;

import com.dorsazo.data.Lookup;

import java.util.ArrayList;

import app.sequence.MappingFunction;

public final class DispatchUtils {
  public static DispatchConfigStore getInstance() {
    return (DispatchConfigStore) DispatchConfigStore.instance.getValue();
  }

  // Hash of the "GC" and "CS" nodes, sorted by the two selectors.
  public static final int nodeHash(Lookup lookup) {
    y1.k_2 lazy = DispatchConfigStore.instance;
    // A null lookup hashes to 0.
    if (lookup == null) {
      return 0;
    }
    String[] codes = {"GC", "CS"};
    Iterable nodes = lookup.nodes;
    ArrayList filtered = new ArrayList();
    for (Object node : nodes) {
      if (z1.h_2.H(codes, ((Lookup.Node) node).name)) {
        filtered.add(node);
      }
    }
    M1.l_2[] chain = {new MappingFunction(9), new MappingFunction(10)};
    // Sorting first makes the hash independent of the nodes' original order in the lookup.
    return z1.i_2.c0(filtered, new B1.a(chain)).hashCode();
  }
}
