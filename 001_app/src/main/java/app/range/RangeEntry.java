package app.range;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class RangeEntry implements RangeSource {
  public static final RangeEntryCompanion Companion = new RangeEntryCompanion();
  public final long limitStart;
  public final long limitEnd;
  public final int priority;
  public final RangeEntry self = this;

  // Deserialization constructor: the three fields are all required.
  public RangeEntry(int seen, int priority, long limitStart, long limitEnd) {
    // Bits 0-2 of seen mark priority, limitStart and limitEnd as present; if any is missing, PluginExceptionsKt.throwMissingFieldException
    // is called and construction never completes.
    if (7 != (seen & 7)) {
      PluginExceptionsKt.throwMissingFieldException(seen, 7, RangeSerializer.INSTANCE.getDescriptor());
      throw null;
    }
    this.limitStart = limitStart;
    this.limitEnd = limitEnd;
    this.priority = priority;
  }

  // The same fields under the names TimeRules reads: a range from start to end repeating by mode.
  public long getStart() {
    return limitStart;
  }

  public long getEnd() {
    return limitEnd;
  }

  public int getMode() {
    return priority;
  }

  @Override
  public RangeEntry getEntry() {
    // Returns this instance, since self is assigned this at construction.
    return self;
  }

  public RangeEntry(int priority, long limitStart, long limitEnd) {
    this.limitStart = limitStart;
    this.limitEnd = limitEnd;
    this.priority = priority;
  }
}
