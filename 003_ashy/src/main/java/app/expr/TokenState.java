/*
 * Mutable scanner state that eval fills in before use. Characters collect in buffer under a state
 * code (1 identifier, 2 number), and flushToken turns them into Token2 entries in tokens.
 */
package app.expr;

import java.util.ArrayList;

public final class TokenState {
    public boolean inChar;
    public boolean inNumber;
    public boolean inString;
    public boolean pending;
    public boolean seenDecimal;
    public StringBuilder buffer;
    public ArrayList tokens;
    public int state;

    public final void addToken(int type, String text) {
        this.tokens.add(new Token2(type, text));
    }

    public final void appendChar(char ch) {
        this.buffer.append(ch);
    }

    public final void flushToken() {
        // Does nothing when no token is in progress or the buffer is empty; identifier text true,
        // false or null is emitted as kind 5.
        if (this.state == 0) return;
        if (this.buffer.length() > 0) {
            String text = this.buffer.toString();
            int flushedState = this.state;
            if (flushedState == 1 && ("true".equals(text) || "false".equals(text) || "null".equals(text))) {
                flushedState = 5;
            }
            this.addToken(flushedState, text);
            this.reset();
        }
    }

    public final void reset() {
        // Starts a fresh buffer rather than clearing the old one, and clears every flag.
        this.buffer = new StringBuilder();
        this.state = 0;
        this.inString = false;
        this.inChar = false;
        this.inNumber = false;
        this.seenDecimal = false;
        this.pending = false;
    }
}
