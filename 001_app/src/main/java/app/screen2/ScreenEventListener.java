/*
 * Receives fetch-state changes, on/off lists and screen info paired with a string, as separate
 * callbacks.
 */
package app.screen2;

import com.dorsazo.data.OnOffs;
import com.dorsazo.data.ScreenInfo;

import java.util.List;

import app.data.ScreenFetchState;

public interface ScreenEventListener {
    void onFetchStateChanged(ScreenFetchState state);
    void onOnOffChanged(List<OnOffs> onOffs);
    void onScreenChanged(ScreenInfo screenInfo, String str);
}
