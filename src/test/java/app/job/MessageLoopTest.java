package app.job;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageLoopTest {
    private static FunctionTask record(List<String> log, String name) {
        return new FunctionTask(() -> {
            log.add(name);
            return null;
        });
    }

    @Test
    public void postedTasksRunInOrderDelayedOnesAfterTheirDelayCancelledOnesNever() {
        MessageLoop loop = MessageLoop.forLooper(Looper.getMainLooper());
        List<String> log = new ArrayList<>();
        loop.postDelayed(record(log, "late"), 2000);
        loop.postDelayed(record(log, "soon"), 1000);
        loop.post(record(log, "a"));
        FunctionTask cancelled = record(log, "cancelled");
        loop.post(cancelled);
        loop.post(record(log, "b"));
        cancelled.cancel();

        ShadowLooper.idleMainLooper();
        assertEquals(List.of("a", "b"), log);

        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(List.of("a", "b", "soon"), log);

        ShadowLooper.idleMainLooper(Duration.ofMillis(1000).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(List.of("a", "b", "soon", "late"), log);
    }
}
