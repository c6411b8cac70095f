/*
 * Full-screen countdown driven by an IOnOff control that arrives as a binder in the launch extras.
 * onCreate calls turnOff; if the control then reports enabled, the screen stores it and starts
 * countDownTick. Each tick shows the remaining seconds and posts countDownTask one second later.
 * At zero it finishes and calls turnOn. If the control turns disabled first, it just finishes.
 * While the control is held, leaving the screen relaunches it two seconds later with the same
 * binder.
 */
package com.dorsazo.server.monitor;

import app.util.StringFormat;

import app.core.BackgroundTask;
import app.ipc.IOnOff;
import app.ipc.OnOffProxy;
import app.onoff.PowerOffBinder;
import ui.PowerOffClickListener;
import app.binding.ParcelDecoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;


import com.dorsazo.server.R;

public final class ActivityPowerOff extends Activity {
    public static final int defaultFlags = 0;
    public IOnOff powerOffControl;
    /**
     * Seconds still to show, counted down by countDownTick.
     */
    public int countDown = 60;
    /**
     * Starting length, passed on to a relaunch; the relaunch restarts from this value, not from
     * the remaining count.
     */
    public int countDownSeconds = 60;
    public final BackgroundTask countDownTask = new BackgroundTask(3, this);
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Clearing powerOffControl first makes the onStop triggered by finish() skip the relaunch, and
     * removing countDownTask stops further ticks.
     */
    public final void finishPowerOff() {
        this.powerOffControl = null;
        this.handler.removeCallbacks(this.countDownTask);
        this.finish();
    }

    public final void countDownTick() {
        if (this.countDown == 0) {
            if (ParcelDecoder.isEnabled()) {
                ParcelDecoder.i("ActivityPowerOff", null, "perform powerOffForUi", null);
            }

            // Taken before finishPowerOff, which nulls the field.
            IOnOff control = this.powerOffControl;
            this.finishPowerOff();
            if (control != null) {
                control.turnOn();
            }

        } else {
            IOnOff control = this.powerOffControl;
            // Ends early when the control reports disabled during the countdown.
            if (control != null && !control.isEnabled()) {
                this.finishPowerOff();
            } else {
                TextView restHint = (TextView)this.findViewById(R.id.rest_hint);
                if (restHint != null) {
                    // The value is shown first and decremented after, so with countDown 60 the
                    // hint reads 60 and the logged value is 59.
                    restHint.setText(String.valueOf(this.countDown--));
                }

                String message = StringFormat.withPrefix(this.countDown, "count down: ");
                if (ParcelDecoder.isEnabled()) {
                    ParcelDecoder.w("ActivityPowerOff", null, message, null);
                }

                this.handler.postDelayed(this.countDownTask, 1000L);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String createMessage = "onCreate: " + this;
        if (ParcelDecoder.isEnabled()) {
            ParcelDecoder.w("ActivityPowerOff", null, createMessage, null);
        }

        this.setContentView(R.layout.activity_power_off);
        Intent intent = this.getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        IBinder binder = extras != null ? extras.getBinder("ipc") : null;
        // getInt returns 0 when the key is absent.
        this.countDownSeconds = extras != null ? extras.getInt("count-down-seconds") : 60;
        // The count is clamped to at least 60. A requested 30 or a missing key gives 60, while 90
        // stays 90.
        this.countDown = this.countDownSeconds = Math.max(60, this.countDownSeconds);
        if (binder == null || !binder.isBinderAlive()) {
            if (ParcelDecoder.isEnabled()) {
                ParcelDecoder.i("ActivityPowerOff", null, "No ipc impl, finish power off UI.", null);
            }

            this.finishPowerOff();
        } else {
            int binderId = PowerOffBinder.id;
            // In the same process this returns the IOnOff object itself; otherwise an OnOffProxy
            // wraps the binder.
            IInterface localInterface = binder.queryLocalInterface("com.dorsazo.server.IOnOff");
            IOnOff control;
            if (localInterface instanceof IOnOff) {
                control = (IOnOff)localInterface;
            } else {
                OnOffProxy proxy = new OnOffProxy();
                control = proxy;
                proxy.binder = binder;
            }

            control.turnOff();
            // The screen is kept only if the control still reports enabled after turnOff.
            if (!control.isEnabled()) {
                if (ParcelDecoder.isEnabled()) {
                    ParcelDecoder.i("ActivityPowerOff", null, "Not in power off timerange, finish power off UI.", null);
                }

                this.finishPowerOff();
            } else {
                this.powerOffControl = control;
                Button powerOffButton = (Button)this.findViewById(R.id.btn_power_off);
                powerOffButton.setOnClickListener(new PowerOffClickListener(this));
                powerOffButton.requestFocus();
                // The first tick runs at once, so the starting value appears without a one-second
                // wait.
                this.countDownTick();
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so none run after the activity is gone.
        this.handler.removeCallbacks(this.countDownTask);
    }

    @Override
    public final void onStop() {
        super.onStop();
        IOnOff control = this.powerOffControl;
        // Reopen the screen shortly after it was left while the countdown runs
        if (control != null) {
            Handler handler = this.handler;
            handler.removeCallbacks(this.countDownTask);
            Intent intent = new Intent(this, ActivityPowerOff.class);
            Bundle bundle = new Bundle();
            // The relaunch receives the same control binder and the original countDownSeconds,
            // which onCreate clamps again.
            bundle.putBinder("ipc", control.asBinder());
            bundle.putInt("count-down-seconds", this.countDownSeconds);
            intent.putExtras(bundle);
            handler.postDelayed(() -> startActivity(intent), 2000L);
            String stopMessage = "onStop: " + this.powerOffControl;
            if (ParcelDecoder.isEnabled()) {
                ParcelDecoder.i("ddd", null, stopMessage, null);
            }
        }
    }
}
