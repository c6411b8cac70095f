package ashy.earl.valberen.standin;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ValbeRen app's "recovery" module ("ashy.earl.valberen.module.IRecoveryModule"),
 * used under Robolectric; it is not the real service. Code 1 installFile(String path) keeps a copy
 * of the OTA package in the stand-in's own folder, records it in installed() and replies 1; the
 * reboot into recovery that installs it on a device is not done on this host.
 */
public final class RecoveryStandIn extends StandInModule {

    private static final List<File> INSTALLED = new ArrayList<>();

    /** The packages handed to installFile so far (kept copies), oldest first. */
    public static List<File> installed() {
        synchronized (INSTALLED) {
            return new ArrayList<>(INSTALLED);
        }
    }

    public RecoveryStandIn(Context context) {
        super(context, "recovery", ValbeRenStandInService.MODULE + "IRecoveryModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        if (code != 1) {
            return false;
        }
        synchronized (INSTALLED) {
            File kept = new File(context.getDir("valberen-recovery", Context.MODE_PRIVATE), "update-" + INSTALLED.size() + ".zip");
            Files.copy(Paths.get(data.readString()), kept.toPath());
            INSTALLED.add(kept);
        }
        writeBoolean(reply, true);
        return true;
    }
}
