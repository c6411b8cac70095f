/*
 * Holds a volatile _state that STATE_UPDATER swaps atomically. The updater finds the field by its
 * name, so renaming _state breaks the updater.
 */
package app.state;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import app.util3.Defaults;

public final class AtomicState extends Defaults {
  private volatile Object _state;
  public static final AtomicReferenceFieldUpdater STATE_UPDATER;
  public int version;

  public AtomicState(Object state) {
    this._state = state;
  }
  
  static {
    STATE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(AtomicState.class, Object.class, "_state");
  }
}
