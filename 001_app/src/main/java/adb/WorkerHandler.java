package adb;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.lantatec.PackageVerifier;

/**
 * The package verifier's worker: message 1 verifies the package of the intent in obj, message 2
 * enables (obj 1) or disables (obj 0) verification.
 */
public final class WorkerHandler extends Handler {
    public final PackageVerifier verifier;

    public WorkerHandler(Looper looper, PackageVerifier verifier) {
        super(looper);
        this.verifier = verifier;
    }

    /** The form PkgVerifier builds it in: the verifier first. */
    public WorkerHandler(PackageVerifier verifier, Looper looper) {
        this(looper, verifier);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                PackageVerifier.verifyPackage(verifier, (Intent) msg.obj);
                break;
            case 2:
                verifier.setEnabled(msg.obj != null && ((Integer) msg.obj) != 0);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
