package ui;

import android.view.View;

import com.dorsazo.server.monitor.ActivityPowerOff;

/** The power-off screen's button: power off now instead of waiting for the count-down. */
public final class PowerOffClickListener implements View.OnClickListener {
    public final ActivityPowerOff activity;

    public PowerOffClickListener(ActivityPowerOff activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.countDown = 0;
        activity.countDownTick();
    }
}
