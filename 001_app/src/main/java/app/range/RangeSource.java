/*
 * Implemented by types that can supply a RangeEntry for their range.
 */
package app.range;

public interface RangeSource {
  RangeEntry getEntry();
}
