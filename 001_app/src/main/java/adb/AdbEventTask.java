package adb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.binding.FunctionBinding;
import app.binding.ParcelDecoder;
import app.binding.TripleState;
import app.runtime.AppGlobals;

/**
 * Key-sequence actions bound with their arguments (QuadBinding). Kind 2 (KeySequenceHandler's
 * openAppUi): the bound TripleState holds a package, an activity class of it and a string
 * resource; the activity is started in a new task, and the string is shown as a toast when it
 * can't be started.
 */
public final class AdbEventTask extends FunctionBinding {
    public final int kind;

    public AdbEventTask(Class owner, String name, int kind) {
        super(owner, name);
        this.kind = kind;
    }

    @Override
    public final Object apply(Object target, ParcelDecoder state) {
        switch (kind) {
            case 2: {
                TripleState args = (TripleState) state;
                String packageName = (String) args.first;
                String className = (String) args.second;
                int failMessage = (Integer) args.third;
                Context context = AppGlobals.getAppContext();
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, className));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // e.g. ActivityNotFoundException when the app isn't installed.
                    Toast.makeText(context, failMessage, Toast.LENGTH_SHORT).show();
                }
                return null;
            }
            default:
                throw new IllegalStateException("AdbEventTask kind " + kind);
        }
    }
}
