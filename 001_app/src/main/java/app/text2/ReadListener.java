/*
 * Callback that receives text from the three-argument read of NotifyingReader.
 */
package app.text2;

public abstract interface ReadListener {

  public void read(final String readString);
}
