/*
 * Holds one int, fixed at construction, as an object.
 */
package app.bridge2;

public final class IntBox {
  public final int value;
  public IntBox(final int value) {
    this.value = value;
  }
}
