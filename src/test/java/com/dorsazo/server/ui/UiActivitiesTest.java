package com.dorsazo.server.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import app.core.GrantPermissionModule;
import app.runtime.AppGlobals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The small screens: the rotate activities hold their orientation until told to finish; the grant screen asks once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UiActivitiesTest {
    @Test
    @SuppressWarnings("unchecked")
    public void eachRotateActivityHoldsItsOrientationAndFinishesWhenAsked() {
        Object[][] variants = {
            {RotateActivity$RotateLandscapeActivity.class, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
            {RotateActivity$RotatePortraitActivity.class, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
            {RotateActivity$RotateReverseLandscapeActivity.class, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
            {RotateActivity$RotateReversePortraitActivity.class, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
        };
        for (Object[] v : variants) {
            ActivityController<? extends Activity> shown = Robolectric.buildActivity((Class<? extends Activity>) v[0]).setup();
            Activity a = shown.get();
            assertEquals(v[1], a.getRequestedOrientation());
            assertFalse(a.isFinishing());
            shown.newIntent(new Intent().putExtra("finish", true)); // started again on top of itself
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void grantScreenRequestsTheModulesPermissionsOnceThenCloses() {
        AppGlobals.setAppContext(RuntimeEnvironment.getApplication());
        GrantPermissionModule module = GrantPermissionModule.Companion.getInstance();
        String[] wanted = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        module.setGrantedPermissions(wanted);
        GrantPermissionActivity a = Robolectric.buildActivity(GrantPermissionActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(a, module.getActivity());
        assertArrayEquals(wanted, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        module.markInited();
        GrantPermissionActivity b = Robolectric.buildActivity(GrantPermissionActivity.class).setup().get();
        assertTrue(b.isFinishing());
        assertNull("an inited module asks nothing", shadowOf(b).getLastRequestedPermission());
    }
}
