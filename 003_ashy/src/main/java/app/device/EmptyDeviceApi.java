/*
 * A DeviceApi whose operations all forward to the empty DeviceCommands hooks, so none of them has
 * an effect. It also holds static helpers: whole-unit byte-size formatting, and per-character
 * steps for a tokenizer that keeps its progress in a TokenState. The quote handlers keep a string
 * or char literal open across calls until an unescaped closing quote emits it. processTokenType
 * groups runs of same-type characters into one token.
 */
package app.device;

import android.content.Context;
import android.os.DeviceApi;

import app.expr.TokenState;

import java.util.List;

import logcollect.LogCmdHandler;

public final class EmptyDeviceApi implements DeviceApi {
    @Override
    public void setup(Context ctx) {
        DeviceCommands.runSetup(this, ctx);
    }

    @Override
    public void system_screenCap(String filepath) {
        DeviceCommands.runScreenCap(this, filepath);
    }

    @Override
    public void system_shutDown() {
        DeviceCommands.runShutDown(this);
    }

    @Override
    public void system_startUp() {
        DeviceCommands.runStartUp(this);
    }

    @Override
    public void teardown() {
        DeviceCommands.runTeardown(this);
    }

    /**
     * Integer division truncates: 1536 gives "1KB", 1048575 gives "1023KB" and 3145729 gives
     * "3MB". Negative sizes fall in the first branch, so -5 gives "-5B".
     */
    public static final String formatByteSize(long sizeBytes) {
        if (sizeBytes < 1024) {
            return sizeBytes + "B";
        } else if (sizeBytes < 1024 * 1024) {
            return sizeBytes / 1024 + "KB";
        } else {
            return sizeBytes / (1024 * 1024) + "MB";
        }
    }

    /**
     * Returns exactly what formatByteSize returns for every input.
     */
    public static final String formatByteSizeCopy(long sizeBytes) {
        if (sizeBytes < 1024) {
            return sizeBytes + "B";
        } else if (sizeBytes < 1024 * 1024) {
            return sizeBytes / 1024 + "KB";
        } else {
            return sizeBytes / (1024 * 1024) + "MB";
        }
    }

    /**
     * The result depends only on sizeBytes and matches formatByteSize for every input.
     */
    public static final String formatByteSizeWithList(long sizeBytes) {
        List extra = LogCmdHandler.commands;
        if (sizeBytes < 1024) {
            return sizeBytes + "B";
        }
        if (sizeBytes < 1024 * 1024) {
            return sizeBytes / 1024 + "KB";
        }
        return sizeBytes / (1024 * 1024) + "MB";
    }

    /**
     * Outside a string, the character flushes any token in progress and opens a string with itself
     * as the first character. Inside, every character is kept, and a backslash marks the next one
     * as escaped, so in "a\"b" only the last quote closes it. An unescaped double quote emits the
     * whole literal, quotes included, as type 3 and resets the state.
     */
    public static void processDoubleQuote(char ch, TokenState state) {
        if (!state.inString) {
            state.flushToken();
            state.appendChar(ch);
            state.inString = true;
            state.pending = false;
        } else {
            state.appendChar(ch);
            if (state.pending) {
                state.pending = false;
            } else if (ch == '\\') {
                state.pending = true;
            } else if (ch == '"') {
                state.inString = false;
                state.addToken(3, state.buffer.toString());
                state.reset();
            }
        }
    }

    /**
     * Same steps as processDoubleQuote, but for character literals: tracked by inChar and emitted
     * as type 4.
     */
    public static void processSingleQuote(char ch, TokenState state) {
        if (!state.inChar) {
            state.flushToken();
            state.appendChar(ch);
            state.inChar = true;
            state.pending = false;
        } else {
            state.appendChar(ch);
            if (state.pending) {
                state.pending = false;
            } else if (ch == '\\') {
                state.pending = true;
            } else if (ch == '\'') {
                state.inChar = false;
                state.addToken(4, state.buffer.toString());
                state.reset();
            }
        }
    }

    /**
     * True for f, d and l in either case.
     */
    public static boolean isFloatSuffix(char ch) {
        return ch == 'f' || ch == 'F' || ch == 'd' || ch == 'D' || ch == 'l' || ch == 'L';
    }

    /**
     * A character of the same non-zero type extends the current token. On a type change, the old
     * buffer is checked before flushing. If it spells true, false or null, the flushed token is
     * typed 5. inNumber holds only for type 2.
     */
    public static void processTokenType(char ch, int newType, TokenState state) {
        if (state.state != 0 && state.state == newType) {
            state.appendChar(ch);
        } else {
            // The buffer is read before flushToken so that the keyword check sees the finished
            // token.
            String token = state.buffer.toString();
            int finalType = newType;
            if ("true".equals(token) || "false".equals(token) || "null".equals(token)) {
                state.state = 5;
            }
            state.flushToken();
            state.state = finalType;
            state.appendChar(ch);
            // seenDecimal is reset for every new token, numeric or not.
            state.inNumber = finalType == 2;
            state.seenDecimal = false;
        }
    }
}
