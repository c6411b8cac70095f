package app.util5;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

public final class IndentingWriter extends PrintWriter {
    /**
     * Holds the characters of prefix. It is filled on first use and not rebuilt afterwards.
     */
    public char[] prefixChars = null;
    public int column = 0;

    public final String indent = "  ";
    /**
     * -1 turns wrapping off, because wrapping needs wrapLength > 0.
     */
    public final int wrapLength = -1;
    public final StringBuilder prefix = new StringBuilder();

    public boolean atLineStart = true;
    public final char[] singleChar = new char[1];

    public IndentingWriter(CharArrayWriter out) {
        super(out);
    }

    // Writes the line prefix once at the start of each line.
    public final void writePrefix() {
        if (this.atLineStart) {
            this.atLineStart = false;
            if (this.prefix.length() != 0) {
                if (this.prefixChars == null) {
                    String cs = this.prefix.toString();
                    this.prefixChars = cs.toCharArray();
                }
                super.write(this.prefixChars, 0, this.prefixChars.length);
            }
        }
    }

    @Override
    public final void println() {
        // Writes a bare '\n' (10) through write, so line state resets; the platform separator is
        // not used.
        write(10);
    }

    @Override
    public final void write(int c) {
        // Reuses one single-char buffer, so no array is allocated per character.
        char[] cb = this.singleChar;
        cb[0] = (char) c;
        write(cb, 0, 1);
    }

    @Override
    public final void write(String s, int off, int len) {
        char[] cb = new char[len];
        s.getChars(off, off + len, cb, 0);
        write(cb, 0, len);
    }

    @Override
    public final void write(char[] cb, int off, int len) {
        int indentLen = this.prefix.length();
        int charsWritten = off;
        int end = len + off;
        // Text is copied in runs, one super.write per line. The prefix goes out before the first
        // run of each line.
        for (int i = off; i < end; i++) {
            char ch = cb[i];
            this.column++;
            // The pending run is flushed up to and including the newline, and the next char then
            // starts a new line.
            if (ch == 0x0a) {
                writePrefix();
                super.write(cb, charsWritten, (i + 1) - charsWritten);
                charsWritten = i + 1;
                this.atLineStart = true;
                this.column = 0;
            }
            // Width is measured against what is left after the prefix. This is never true while
            // wrapLength is -1.
            boolean wrapIt = this.wrapLength > 0 && this.column >= this.wrapLength - indentLen;
            if (wrapIt) {
                if (!this.atLineStart) {
                    super.write(0x0a);
                    this.column = (i + 1) - charsWritten;
                    this.atLineStart = true;
                } else {
                    writePrefix();
                    super.write(cb, charsWritten, (i + 1) - charsWritten);
                    charsWritten = i + 1;
                    super.write(0x0a);
                    this.column = 0;
                    this.atLineStart = true;
                }
            }
        }
        // Text after the last newline is written with its prefix. atLineStart stays false, so the
        // next call continues the same line.
        if (charsWritten != end) {
            writePrefix();
            super.write(cb, charsWritten, end - charsWritten);
        }
    }
}
