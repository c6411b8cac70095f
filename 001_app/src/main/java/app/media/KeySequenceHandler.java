/*
 * Recognises key sequences and runs the action bound to each one. init() registers the sequences
 * with TaskAction, CallbackDispatcher and AdbEventTask bindings wrapped in LambdaBinding,
 * QuadBinding or BoundFunction. handleKeyEvent then matches key-down events against all of them in
 * lockstep through one shared matchIndex. An entry's matched flag marks it as out of the current
 * attempt. An attempt ends when a sequence completes, when the index wraps after maxKeySeqLength
 * keys, or after a pause of more than 2 s.
 */
package app.media;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.runtime.BaseModule;
import app.runtime.AppGlobals;
import app.pkg2.FileLogAction;
import app.pkg2.TaskAction;
import app.binding.AbstractFunction;
import app.binding.BoundFunction;
import app.binding.PairState;
import app.binding.LambdaBinding;
import app.binding.QuadBinding;
import adb.AdbEventTask;
import monitor.CallbackDispatcher;
import sorting.ActionBuilder;

import java.util.ArrayList;

public final class KeySequenceHandler extends BaseModule {
    public static final KeySequenceHandler INSTANCE;
    public static final TaskAction screenInfoBinding;
    public static final TaskAction ipBinding;
    public static final TaskAction timeBinding;
    public static final CallbackDispatcher openAppBinding;
    public static final AdbEventTask openAppUiBinding;
    public static final TaskAction settingsBinding;
    public static final TaskAction shortcutsBinding;

    /**
     * An entry's matched flag is true when it has dropped out of the current attempt, not when it
     * has matched.
     */
    public ArrayList<KeySequenceEntry> actions;
    public boolean enabled;
    public long lastKeyTime;
    /**
     * Shared position within every sequence for the current attempt; 0 means the next key is
     * compared with each entry's first code.
     */
    public int matchIndex;
    /**
     * Length of the longest registered sequence; the attempt wraps once matchIndex reaches this
     * value minus 1.
     */
    public int maxKeySeqLength;
    public Boolean pending;

    static {
        KeySequenceHandler keySequenceHandler = new KeySequenceHandler();
        ActionBuilder.getStore();
        AppGlobals.getMainScope();
        keySequenceHandler.actions = new ArrayList<>();
        keySequenceHandler.enabled = true;
        INSTANCE = keySequenceHandler;
        new FileLogAction(KeySequenceHandler.class, "removeTopMsgView", 7);
        screenInfoBinding = new TaskAction(KeySequenceHandler.class, "showScreenInfo", 1);
        ipBinding = new TaskAction(KeySequenceHandler.class, "showIp", 2);
        timeBinding = new TaskAction(KeySequenceHandler.class, "showCurrentTime", 3);
        openAppBinding = new CallbackDispatcher(KeySequenceHandler.class, "openApp", 14);
        openAppUiBinding = new AdbEventTask(KeySequenceHandler.class, "openAppUi", 2);
        settingsBinding = new TaskAction(KeySequenceHandler.class, "openSettingDeviceInfo", 4);
        shortcutsBinding = new TaskAction(KeySequenceHandler.class, "toggleShortcuts", 5);
    }

    // Advances every registered key sequence; returns true when one completes and its action ran.
    public final boolean handleKeyEvent(KeyEvent event) {
        // Only action 0 (KeyEvent.ACTION_DOWN) counts; key-up and other events never advance a
        // sequence.
        if (event.getAction() == 0) {
            long elapsed = SystemClock.elapsedRealtime();
            long delta = elapsed - this.lastKeyTime;
            ArrayList<KeySequenceEntry> arrayList = this.actions;
            // Progress is dropped after more than 2 s without a key press.
            if (delta > 2000) {
                for (KeySequenceEntry entry : arrayList) {
                    entry.matched = false;
                }
                this.matchIndex = 0;
            }
            // Recorded on every key-down, so the 2 s window measures the gap between consecutive
            // presses, not the length of the whole sequence.
            this.lastKeyTime = elapsed;
            int keyCode = event.getKeyCode();
            // Example: after 20 then 20, the entry {20, 20, 19} is still live at index 2, while
            // {19, 19, 20} dropped out on the first 20; pressing 19 then completes it and runs
            // ipBinding.
            for (KeySequenceEntry entry : arrayList) {
                int matchIndex = this.matchIndex;
                boolean matched = entry.matched;
                if (matched) {
                    continue;
                } else {
                    int[] temp = entry.keyCodes;
                    // A sequence shorter than the current index can no longer match, so it is
                    // dropped below.
                    if (matchIndex < temp.length) {
                        if (temp[matchIndex] == keyCode) {
                            // A full match runs the action, clears every entry and returns true;
                            // an exception from the action is printed but still counts as handled.
                            // Because the loop returns here, the first registered entry wins if
                            // two sequences finish on the same key.
                            if (matchIndex == temp.length - 1) {
                                try {
                                    entry.action.invokeBody();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                this.matchIndex = 0;
                                for (KeySequenceEntry entry2 : arrayList) {
                                    entry2.matched = false;
                                }
                                return true;
                            }
                            continue;
                        } else {
                            entry.matched = true;
                            continue;
                        }
                    }
                    entry.matched = true;
                }
            }
            // Example with maxKeySeqLength 5: a wrong first key drops every entry, yet matchIndex
            // still climbs 1, 2, 3, 4 and resets only on the fifth press, so a new attempt needs
            // those presses or a pause of more than 2 s.
            int matchIndex = this.matchIndex;
            if (matchIndex != this.maxKeySeqLength - 1) {
                this.matchIndex = matchIndex + 1;
            } else {
                this.matchIndex = 0;
                for (KeySequenceEntry entry3 : arrayList) {
                    entry3.matched = false;
                }
            }
            return false;
        }
        return false;
    }

    /** The openApp dispatcher (CallbackDispatcher kind 14) bound to the handler with (key path, toast string id). */
    private static AbstractFunction bindOpenApp(CallbackDispatcher binding, KeySequenceHandler handler, String keyPath, int toastRes) {
        PairState state = new PairState(0);
        state.first = keyPath;
        state.second = toastRes;
        return new BoundFunction(binding, handler, state, 0);
    }

    /**
     * The varargs keys become the entry's code array; maxKeySeqLength grows to the longest
     * registration seen so far.
     */
    public final void addAction(AbstractFunction action, int... keys) {
        this.actions.add(new KeySequenceEntry(action, keys));
        if (this.maxKeySeqLength < keys.length) {
            this.maxKeySeqLength = keys.length;
        }
    }

    @Override
    public final void init() {
        ArrayList<KeySequenceEntry> arrayList = this.actions;
        // Clearing and resetting first lets init() run again without duplicating entries or
        // keeping stale progress.
        arrayList.clear();
        arrayList.clear();
        this.maxKeySeqLength = 0;
        this.matchIndex = 0;
        addAction(new LambdaBinding(screenInfoBinding, this), 19, 19, 20);
        addAction(new LambdaBinding(ipBinding, this), 20, 20, 19);
        addAction(new LambdaBinding(timeBinding, this), 20, 20, 20);
        addAction(new QuadBinding(openAppUiBinding, this, "com.dorsazo.settings",
                "com.dorsazo.autodebug.ui.LocalCheckActivity",
                2131492902), 22, 22, 22);
        addAction(bindOpenApp(openAppBinding, this, "3part:com.android.settings/.Settings,com.dorsazo.settings,com.dorsazo.leansettings", 2131492903), 19, 66, 20);
        addAction(bindOpenApp(openAppBinding, this, "3part:com.android.settings/.Settings,com.dorsazo.settings,com.dorsazo.leansettings", 2131492903), 19, 23, 20);
        // A one-key sequence completes on its first press at index 0, before any longer sequence
        // can.
        addAction(bindOpenApp(openAppBinding, this, "3part:com.android.settings/.Settings,com.dorsazo.settings,com.dorsazo.leansettings", 2131492903), 176);
        addAction(new LambdaBinding(settingsBinding, this), 20, 66, 19);
        addAction(new LambdaBinding(settingsBinding, this), 20, 23, 19);
        // The five-key sequences make maxKeySeqLength 5 after init(), which sets how many presses
        // an attempt spans.
        addAction(new LambdaBinding(shortcutsBinding, this), 66, 66, 66, 66, 66);
        addAction(new LambdaBinding(shortcutsBinding, this), 23, 23, 23, 23, 23);
        ArrayList<KeySequenceEntry> mArray = this.actions;
        for (KeySequenceEntry entry : mArray) {
            int currentMax = this.maxKeySeqLength;
            if (currentMax < entry.keyCodes.length) {
                int[] mKeyCodes = entry.keyCodes;
                this.maxKeySeqLength = mKeyCodes.length;
            }
        }
    }

    public final void inflateLayout() {
        LayoutInflater instance = LayoutInflater.from(AppGlobals.getAppContext());
        ViewGroup mLayout = (ViewGroup) instance.inflate(2131361838, null, false);
        throw new NullPointerException();
    }
}
