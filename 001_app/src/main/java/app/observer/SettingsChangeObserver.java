package app.observer;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import app.binding.ParcelDecoder;
import app.core.PkgVerifier;
import dorsazo.client.KeyValueStore;
import app.util4.PackageDeleteCallback;
import monitor.BrightnessManager;
import monitor.BrightnessRecord;

import kotlinx.serialization.KSerializer;

/**
 * ContentObserver shared by three owners, selected by {@link #mode}:
 * <ul>
 *   <li>0: a {@link PackageDeleteCallback}; requeries its cursor when
 *       auto-requery is enabled.</li>
 *   <li>1: a {@link PkgVerifier}; calls {@code PkgVerifier.applySettings()}
 *       when the observed URI changes and the change is not a self change.</li>
 *   <li>2: a {@link BrightnessManager}; reads {@code setting_screen_backlight},
 *       records it as changed by another app and stores that record, unless
 *       the change is a self change.</li>
 * </ul>
 */
public final class SettingsChangeObserver extends ContentObserver {
    public final int mode;
    public final Object target;

    /**
     * With a null handler, onChange is called directly on the binder thread that delivers the
     * notification.
     */
    public SettingsChangeObserver(PkgVerifier owner) {
        super(null);
        this.mode = 1;
        this.target = owner;
    }

    public SettingsChangeObserver(BrightnessManager owner, Handler handler) {
        super(handler);
        this.mode = 2;
        this.target = owner;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
     * that has one, or it throws.
     */
    public SettingsChangeObserver(PackageDeleteCallback owner) {
        super(new Handler());
        this.mode = 0;
        this.target = owner;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Mode 0 also receives its own writes, so they still trigger a requery; the other modes
        // keep the base default of false.
        switch (mode) {
            case 0:
                // Notifications caused by self changes are delivered too.
                return true;
            default:
                return super.deliverSelfNotifications();
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        switch (mode) {
            case 0: {
                PackageDeleteCallback callback = (PackageDeleteCallback) target;
                if (callback.autoRequery) {
                    // Requery the current cursor if it is still open.
                    Cursor last = callback.cursor;
                    if (last != null && !last.isClosed()) {
                        // requery() returns false when the cursor could not be refreshed, and that
                        // result becomes dataValid.
                        callback.dataValid = callback.cursor.requery();
                    }
                }
                return;
            }
            case 2: {
                // Self changes are skipped so that this process's own writes are never recorded as
                // changes made by another app.
                if (!selfChange) {
                    BrightnessManager bm = (BrightnessManager) target;
                    // 100 is used when the setting is missing or not an integer.
                    int current = Settings.System.getInt(
                            bm.contentResolver,
                            "setting_screen_backlight",
                            100);
                    // The record is kept in memory and also persisted under
                    // brightness_other_change, so both hold the same value.
                    BrightnessRecord record = bm.lastRecord = new BrightnessRecord(
                            System.currentTimeMillis(),
                            current,
                            "other-app");
                    KSerializer<BrightnessRecord> serializer = BrightnessRecord.Companion.serializer();
                    KeyValueStore kv = bm.store;
                    kv.put("brightness_other_change", kv.codecFor(serializer), record);
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logWarning(
                                "BrightnessManager",
                                null,
                                "otherChanged: " + current,
                                null);
                    }
                }
                return;
            }
            // Mode 1 handles its work in onChange(boolean, Uri), so here it gets only the base
            // behaviour.
            default:
                super.onChange(selfChange);
                return;
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        switch (mode) {
            case 1: {
                if (!selfChange) {
                    String message = "updateSettings config changed: " + uri;
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logWarning("PkgVerifier", null, message, null);
                    }
                    ((PkgVerifier) target).applySettings();
                }
                return;
            }
            default:
                // For modes 0 and 2, the base implementation forwards to onChange(boolean), where
                // their handling lives.
                super.onChange(selfChange, uri);
        }
    }
}
