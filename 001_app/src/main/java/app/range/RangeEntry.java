package app.range;

import i2.S_2;

public final class RangeEntry implements RangeSource {
  public static final RangeEntryCompanion Companion = new RangeEntryCompanion();
  public final long limitStart;
  public final long limitEnd;
  public final int priority;
  public final RangeEntry self = this;

  // Deserialization constructor: the three fields are all required.
  public RangeEntry(int seen, int priority, long limitStart, long limitEnd) {
    // Bits 0-2 of seen mark priority, limitStart and limitEnd as present; if any is missing, S_2.e
    // is called and construction never completes.
    if (7 != (seen & 7)) {
      S_2.e(seen, 7, RangeEntrySerializer.INSTANCE.getDescriptor());
      throw null;
    }
    this.limitStart = limitStart;
    this.limitEnd = limitEnd;
    this.priority = priority;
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
