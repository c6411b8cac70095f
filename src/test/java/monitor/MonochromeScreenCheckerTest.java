package monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The monochrome-screen rule: a capture whose channels each sit on at most three values over 99%
 * of the pixels is flagged, a picture with more colours is not; the capture is deleted either way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonochromeScreenCheckerTest {
    private static File png(String name, int... colors) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 10; y++) b.setPixel(x, y, colors[x % colors.length]);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void flatCaptureIsFlaggedAndDeleted() throws Exception {
        app.runtime.AppGlobals.setAppContext(RuntimeEnvironment.getApplication());
        MonochromeScreenChecker checker = MonochromeScreenChecker.Companion.getShared();
        File black = png("black.png", Color.BLACK, Color.rgb(1, 1, 1));
        assertTrue(checker.isMonochrome(black));
        assertFalse(black.exists());

        File four = png("four.png", Color.rgb(10, 10, 10), Color.rgb(90, 90, 90), Color.rgb(170, 170, 170), Color.rgb(250, 250, 250));
        assertFalse(checker.isMonochrome(four));
        assertFalse(four.exists());
    }
}
