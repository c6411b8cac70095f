/*
 * One registered key sequence: the codes to match, the action run on completion, and a per-attempt
 * elimination flag.
 */
package app.media;

import app.binding.AbstractFunction;

public final class KeySequenceEntry {
    public final AbstractFunction action;
    public final int[] keyCodes;
    public boolean matched;

    public KeySequenceEntry(AbstractFunction action, int[] keyCodes) {
        this.action = action;
        this.keyCodes = keyCodes;
    }
}
