package ashy.earl.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InlineHandlerTest {
    @Test
    public void postedCallbacksRunAtOnceInOrderWhateverTheDelay() {
        List<Integer> ran = new ArrayList<>();
        InlineHandler.MAIN.postDelayed(() -> ran.add(1), 60_000);
        InlineHandler.MAIN.post(() -> ran.add(2));
        assertEquals(List.of(1, 2), ran);
    }
}
