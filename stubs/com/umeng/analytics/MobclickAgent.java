package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), which is not served.
 * Only the members the server calls; events are written to the log under tag "Umeng" instead of
 * being sent to Umeng.
 */
public final class MobclickAgent {
    private static final String TAG = "Umeng";

    private MobclickAgent() {
    }

    public static void onEvent(Context context, String eventId, Map<String, ?> values) {
        Log.i(TAG, "onEvent " + eventId + " " + values);
    }

    public static void onProfileSignIn(String userId) {
        Log.i(TAG, "onProfileSignIn " + userId);
    }

    /** Umeng saves its pending events when the process is about to be killed. */
    public static void onKillProcess(Context context) {
        Log.i(TAG, "onKillProcess");
    }
}
