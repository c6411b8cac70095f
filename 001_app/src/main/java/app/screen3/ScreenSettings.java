/*
 * Checks whether a given string is enabled, lists the on/off entries and replaces them with new
 * OnOffs.
 */
package app.screen3;

import com.dorsazo.data.OnOffs;

import java.util.List;

public interface ScreenSettings {
    boolean isEnabled(String str);

    List getOnOffList();

    void setOnOffs(OnOffs onOffs);
}
