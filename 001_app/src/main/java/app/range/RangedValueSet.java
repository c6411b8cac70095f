/*
 * Serializable set of values with a priority and a limitStart to limitEnd range, read through
 * RangedValues. The static descriptor lists the four fields in serial order, and the seen-mask
 * constructor depends on that order. Bits 0 to 2 stand for the required fields and bit 3 for the
 * optional values.
 */
package app.range;

import kotlinx.serialization.internal.PluginExceptionsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public class RangedValueSet<T extends RangeSource> implements RangedValues {
  public static final RangedValuesSerializerProvider Companion = new RangedValuesSerializerProvider();
  public static final PluginGeneratedSerialDescriptor DESCRIPTOR;
  public final long limitStart;
  public final long limitEnd;
  public final int priority;
  public final List values;

  // Deserialization constructor: "values" is optional and defaults to an empty list.
  public RangedValueSet(int seen, long limitStart, long limitEnd, int priority, List values) {
    // Example: seen 5 lacks limitEnd and throws; seen 7 passes and values becomes an empty list;
    // seen 15 keeps the decoded list.
    if (7 != (seen & 7)) {
      PluginExceptionsKt.throwMissingFieldException(seen, 7, RangedValueSet.DESCRIPTOR);
      throw null;
    } else {
      this.limitStart = limitStart;
      this.limitEnd = limitEnd;
      this.priority = priority;
      values = (seen & 8) == 0 ? (List) EmptyList.INSTANCE : values;
      this.values = values;
    }
  }

  /**
   * Range fixed at 0 to 0; the given list is stored as values.
   */
  public RangedValueSet(int priority, ArrayList values) {
    this.limitStart = 0L;
    this.limitEnd = 0L;
    this.priority = priority;
    this.values = values;
  }

  @Override
  public final List getValues() {
    return values;
  }

  @Override
  public final long getLimitStart() {
    return limitStart;
  }

  @Override
  public final int getPriority() {
    return priority;
  }

  @Override
  public final long getLimitEnd() {
    return limitEnd;
  }

  static {
    PluginGeneratedSerialDescriptor desc =
        new PluginGeneratedSerialDescriptor("com.dorsazo.server.base.range.RangedValues", null, 4);
    desc.addElement("limitStart", false);
    desc.addElement("limitEnd", false);
    desc.addElement("priority", false);
    // true marks values optional, matching the bit-3 check in the constructor.
    desc.addElement("values", true);
    DESCRIPTOR = desc;
  }
}
