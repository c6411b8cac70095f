/*
 * A background thread that finds the highest-numbered module APK bundled in the app's assets. If
 * the connected service reports an older version, it copies that APK into the cache and installs
 * it through ValbeRenClient. The chosen version is written to client.moduleVersion under the
 * client's lock, or 0 when no usable asset exists. The finally block always clears
 * client.updating, however the check ends.
 */
package adb;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import ashy.earl.valberen.ModuleInfo;

import app.util4.ByteUtils;

import java.io.File;
import java.io.IOException;

public final class ModuleUpdater extends Thread {

    public final ValbeRenClient client;

    public ModuleUpdater(ValbeRenClient shellClient) {
        super("magic-shell-module-updater");
        client = shellClient;
    }

    public void setTargetVersion(int targetVersion) {
        synchronized (client) {
            client.moduleVersion = targetVersion;
        }
    }

    @Override
    public void run() {
        // The labeled try lets each early exit break out while still running the finally block.
        check:
        try {
            Context ctx = client.context;
            AssetManager assets = ctx.getAssets();
            String targetName = null;
            int targetVersion;
            try {
                String[] names = assets.list("");
                if (names == null || names.length == 0) {
                    setTargetVersion(0);
                    break check;
                }
                targetVersion = -1;
                for (String name : names) {
                    if (name.startsWith("module_") && name.endsWith(".apk")) {
                        try {
                            // Names look like module_<n>.apk: the 7-character prefix and
                            // 4-character suffix are cut off, e.g. "module_42.apk" gives 42, and
                            // names that do not parse are skipped.
                            int version = Integer.parseInt(
                                    name.substring(7, name.length() - 4));
                            if (version > targetVersion) {
                                targetName = name;
                                targetVersion = version;
                            }
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
                // A best version of 0 or lower, including -1 when nothing matched, counts as no
                // bundled module.
                if (targetVersion <= 0) {
                    setTargetVersion(0);
                    break check;
                }
            } catch (IOException ignore) {
                setTargetVersion(0);
                break check;
            }
            int serviceVersion = client.getServiceVersion();
            // Nothing to do when the service is already at or past the bundled version, and
            // moduleVersion is left unchanged.
            if (serviceVersion >= targetVersion) {
                break check;
            }
            setTargetVersion(targetVersion);
            File dir = new File(ctx.getCacheDir(), "shell");
            if (dir.exists() || dir.mkdirs()) {
                File moduleDex = new File(dir, targetName);
                try {
                    // The asset is copied into dir, and moduleDex points to the file there with
                    // the same asset name; its length is read after the copy.
                    ByteUtils.copyAssetToFile(ctx, targetName, dir);
                    ModuleInfo info = new ModuleInfo.Builder().version(targetVersion)
                            .dex(moduleDex, moduleDex.length(), targetName).build();
                    Log.e("ShellClient", "update magic shell module, version:"
                            + targetVersion + ", size:" + moduleDex.length());
                    // installModule asserts it is off the main thread, which holds on this thread;
                    // any failure is printed and swallowed.
                    int result = ValbeRenClient.installModule(client, info);
                    Log.e("ShellClient", "update magic shell module finish, result:"
                            + ModuleInfo.stateToString(result));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ShellClient", "updateModuleIfNeed, can't create dir:" + dir);
            }
        } finally {
            synchronized (client) {
                client.updating = false;
            }
        }
    }
}
