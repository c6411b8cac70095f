package com.dorsazo.server.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;
import app.ipc.IOnOff;
import com.dorsazo.server.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The power-off screen counts down its seconds, then asks its IOnOff to power off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityPowerOffTest {
    /** What OnOffManager's PowerOffBinder is to the screen: a local binder with the IOnOff interface. */
    static final class FakeOnOff extends Binder implements IOnOff {
        boolean enabled = true;
        int turnOff, turnOn;
        FakeOnOff() { attachInterface(this, "com.dorsazo.server.IOnOff"); }
        @Override public IBinder asBinder() { return this; }
        @Override public boolean isEnabled() { return enabled; }
        @Override public void turnOff() { turnOff++; }
        @Override public void turnOn() { turnOn++; }
        @Override public void toggle() { turnOn(); }
    }

    private ActivityController<ActivityPowerOff> start(FakeOnOff control, int seconds) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPowerOff.class);
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBinder("ipc", control);
        extras.putInt("count-down-seconds", seconds);
        intent.putExtras(extras);
        return Robolectric.buildActivity(ActivityPowerOff.class, intent).setup();
    }

    private static String hint(ActivityPowerOff a) {
        return ((TextView) a.findViewById(R.id.rest_hint)).getText().toString();
    }

    @Test
    public void countsDownThenPowersOff() {
        FakeOnOff control = new FakeOnOff();
        ActivityPowerOff activity = start(control, 90).get();
        assertEquals(1, control.turnOff);
        assertEquals("90", hint(activity));
        for (int left = 89; left >= 1; left--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(String.valueOf(left), hint(activity));
        }
        assertEquals(0, control.turnOn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, control.turnOn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortCountDownIsRaisedToAMinuteAndStopsWhenScheduleLeavesOff() {
        FakeOnOff control = new FakeOnOff();
        ActivityPowerOff activity = start(control, 10).get();
        assertEquals("60", hint(activity));
        control.enabled = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(0, control.turnOn);
    }

    @Test
    public void withoutBinderTheScreenCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPowerOff.class);
        ActivityPowerOff activity = Robolectric.buildActivity(ActivityPowerOff.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(hint(activity).length() > 0);
    }
}
