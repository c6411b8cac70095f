/*
 * Callback that receives the text NotifyingWriter passes on after its string and array writes.
 */
package app.text2;

public abstract interface WriteListener {

  public void write(final String writeString);
}
