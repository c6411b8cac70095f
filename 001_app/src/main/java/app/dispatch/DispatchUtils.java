/*
 * Gives static access to the lazily created shared DispatchConfigStore, and hashes the GC and CS
 * nodes of a Lookup.
 */
package app.dispatch;

import com.dorsazo.data.Lookup;

import java.util.ArrayList;

import app.sequence.MappingFunction;

public final class DispatchUtils {
  public static DispatchConfigStore getInstance() {
    return (DispatchConfigStore) DispatchConfigStore.instance.getValue();
  }

  public static DispatchConfigStore getConfigStore() {
    return getInstance();
  }

  // Hash of the "GC" and "CS" nodes, sorted by the two selectors.
  public static final int nodeHash(Lookup lookup) {
    kotlin.Lazy lazy = DispatchConfigStore.instance;
    // A null lookup hashes to 0.
    if (lookup == null) {
      return 0;
    }
    String[] codes = {"GC", "CS"};
    Iterable nodes = lookup.nodes;
    ArrayList filtered = new ArrayList();
    for (Object node : nodes) {
      // Nodes with any other name are dropped before sorting.
      if (kotlin.collections.ArraysKt.contains(codes, ((Lookup.Node) node).name)) {
        filtered.add(node);
      }
    }
    kotlin.jvm.functions.Function1[] chain = {new MappingFunction(9), new MappingFunction(10)};
    // The sort is stable, so input order affects the hash only among nodes that tie on both
    // selectors.
    return kotlin.collections.CollectionsKt.sortedWith(filtered, kotlin.comparisons.ComparisonsKt.compareBy(chain)).hashCode();
  }
}
