package rotation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * An activity whose only job is to hold the display in one orientation while it is on top (the
 * window manager follows the top window's requested orientation). The subclass name picks it:
 * ...RotateLandscapeActivity, ...RotatePortraitActivity, ...RotateReverseLandscapeActivity,
 * ...RotateReversePortraitActivity. Started again with the extra "finish" set, it closes.
 */
public class BaseRotateActivity extends Activity {
    public static final String EXTRA_FINISH = "finish";

    /** The requested orientation for a rotate activity's class name. */
    public static int orientationFor(String className) {
        if (className.endsWith("RotateReverseLandscapeActivity")) return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        if (className.endsWith("RotateReversePortraitActivity")) return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        if (className.endsWith("RotatePortraitActivity")) return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (className.endsWith("RotateLandscapeActivity")) return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishRequested(getIntent())) {
            finish();
            return;
        }
        setRequestedOrientation(orientationFor(getClass().getName()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (finishRequested(intent)) finish();
    }

    private static boolean finishRequested(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FINISH, false);
    }
}
