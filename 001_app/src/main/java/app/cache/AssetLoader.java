package app.cache;

import android.content.res.AssetManager;
import android.os.Build;

import androidx.profileinstaller.ProfileInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

public final class AssetLoader {

    /**
     * Receives the compressed-asset diagnostic from openInputStream and, through NotifyRunnable,
     * every result posted by postCallback.
     */
    public final ProfileInstaller.DiagnosticsCallback callback;

    public final String name;

    public final File file;

    /**
     * Version bytes chosen once in the constructor from the running SDK; null below API 24.
     */
    public final byte[] signature;

    public Object[] cachedSignatures;

    public boolean loaded = false;

    public byte[] pendingBytes;

    /**
     * Decides which thread each posted callback runs on.
     */
    public final java.util.concurrent.Executor executor;

    public AssetLoader(AssetManager assetManager, java.util.concurrent.Executor executor, ProfileInstaller.DiagnosticsCallback callback, String name, File saveFile) {
        this.executor = executor;
        this.callback = callback;
        this.name = name;
        this.file = saveFile;
        // Picks the version bytes for the running SDK; stays null below API 24.
        int version = Build.VERSION.SDK_INT;
        byte[] sig = null;
        if (version >= 24) {
            // Every SDK from 31 upward shares one value, so newer releases need no new case here.
            if (version >= 31) {
                sig = SigUtils.VERSION_API_31;
            } else {
                // Several SDKs share one value: 24 and 25 map to the API 24 bytes, and 28 through
                // 30 to the API 28 bytes. For example, SDK 29 picks VERSION_API_28.
                switch (version) {
                    case 24:
                    case 25:
                        sig = SigUtils.VERSION_API_24;
                        break;
                    case 26:
                        sig = SigUtils.VERSION_API_26;
                        break;
                    case 27:
                        sig = SigUtils.VERSION_API_27;
                        break;
                    case 28:
                    case 29:
                    case 30:
                        sig = SigUtils.VERSION_API_28;
                        break;
                }
            }
        }
        signature = sig;
    }

    /**
     * Returns null instead of throwing when the asset is not found. Other IOExceptions still reach
     * the caller, so callers must handle both a null result and an exception.
     */
    public final FileInputStream openInputStream(AssetManager assetManager, String name) throws IOException {
        try {
            return assetManager.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            // Compressed assets cannot be opened as file descriptors.
            String errorMsg = e.getMessage();
            // The match is a substring check on the exception message. A missing message counts as
            // a plain not-found.
            if (errorMsg != null && errorMsg.contains("compressed")) {
                callback.onDiagnosticReceived(ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED, null);
                return null;
            }
            // A plain not-found case returns null without reporting a diagnostic.
            return null;
        }
    }

    /**
     * Wraps the result in a NotifyRunnable so that the executor decides the thread. If the
     * executor runs tasks inline, as a DirectExecutor of type 0 does, the callback fires before
     * this method returns.
     */
    public final void postCallback(int action, Serializable data) {
        NotifyRunnable task = new NotifyRunnable(this, action, data);
        executor.execute(task);
    }
}
