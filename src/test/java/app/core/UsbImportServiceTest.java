package app.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import com.dorsazo.server.TestServerApp;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

/** USB offline import: the booted server's UsbImporter and its concrete ImportService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class UsbImportServiceTest {

    /** A removable volume mounted with a directory: UsbImporter binds UsbImportService, which announces it to the apps. */
    @Test
    public void mountedUsbDirectoryIsAnnouncedForOfflineImport() throws Exception {
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        File usb = Files.createTempDirectory("usb").toFile();
        UsbImportService service = Robolectric.buildService(UsbImportService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, UsbImportService.class), new ComponentName(app, UsbImportService.class), service.onBind(null));
        Shadows.shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("usb", usb, "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        List<String> announced = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("path"));
            }
        }, new IntentFilter(UsbImportService.ACTION_IMPORT), Context.RECEIVER_EXPORTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        for (long end = System.currentTimeMillis() + 10_000; announced.isEmpty() && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(20);
        }
        assertEquals(List.of(usb.getAbsolutePath()), announced);
    }

}
