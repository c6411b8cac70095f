/*
 * Read-only view of a priority, a limitStart to limitEnd range and a list of values.
 */
package app.range;

import java.util.List;

public interface RangedValues {
  List getValues();
  long getLimitEnd();
  long getLimitStart();
  int getPriority();
}
