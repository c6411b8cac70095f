/*
 * Static one-line wrappers around newer Android APIs: notification builders and channels,
 * broadcast receiver registration with an explicit export flag, TextView auto-size and font
 * variation settings, and reading a file's unix mode, keeping each newer call in one place.
 */
package app.text;

import app.ipc.SystemEventReceiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.widget.TextView;

import com.dorsazo.server.ServerApp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import actions.ActionReceiver;
import app.pkg3.TimeChangeReceiver;

public abstract class CompatUtils {
    
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
    
    public static NotificationChannel createDefaultChannel() {
        // Only builds the channel object with a fixed id and name at low importance; nothing here
        // registers it with a NotificationManager.
        return new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_LOW);
    }
    
    public static Object getUnixMode(Path rootPath, LinkOption[] flags) throws IOException {
        // Returns the raw attribute value; Files.getAttribute throws UnsupportedOperationException
        // when the file system has no unix attribute view.
        return Files.getAttribute(rootPath, "unix:mode", flags);
    }
    
    /**
     * Empty; calling it only makes the JVM load and initialize this class.
     */
    public static void ensureLoaded() {}
    
    public static void registerExportedActionReceiver(Context context, ActionReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
    }
    
    public static void registerNotExportedEventReceiver(Context context, SystemEventReceiver receiver, IntentFilter intentFilter) {
        // The only registration here marked not exported, so broadcasts from other apps don't
        // reach this receiver; registerServerReceiver registers the same receiver type as
        // exported.
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    
    public static void registerExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
    }
    
    public static void registerExportedHandler(Context context, TimeChangeReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
    }
    
    public static void setUniformAutoSizeText(android.widget.TextView textView, int minSize, int maxSize, int granularity) {
        // Sizes are taken as pixels, not scaled units.
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, TypedValue.COMPLEX_UNIT_PX);
    }
    
    public static void setFontVariation(android.widget.TextView textView, String value) {
        textView.setFontVariationSettings(value);
    }
    
    public static void setAutoSizePresetSizes(android.widget.TextView textView, int[] size) {
        // Preset sizes are pixels too.
        textView.setAutoSizeTextTypeUniformWithPresetSizes(size, TypedValue.COMPLEX_UNIT_PX);
    }
    
    public static void registerServerReceiver(ServerApp app, SystemEventReceiver receiver, IntentFilter intentFilter) {
        app.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
    }
}
