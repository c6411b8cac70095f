/*
 * A binder interface for querying a screen module: status, name, on/off entries, screen and config
 * info, a file opened by name, and registering a ScreenCallback with an integer argument.
 * ScreenModuleProxy implements each method as a blocking transaction.
 */
package app.screen;

import android.os.IInterface;
import android.os.ParcelFileDescriptor;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.OnOffs;
import com.dorsazo.data.ScreenInfo;

import java.util.List;

import app.data.ScreenFetchState;

public interface ScreenModule extends IInterface {
    ScreenFetchState getStatusInfo();

    String getName();

    List<OnOffs> getOnOffs();

    void registerCallback(ScreenCallback screenCallback, int i);

    ScreenInfo getScreenInfo();

    ParcelFileDescriptor openFile(String str);

    ConfigInfo getConfigInfo();
}
