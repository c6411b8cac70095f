package app.onoff;

import static org.junit.Assert.assertEquals;

import com.dorsazo.data.OnOffs;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The on/off state and next switch time for a daily off range and a fixed api override, on edge times. */
public class OnOffResolverTest {
    private TimeZone saved;

    @Before public void setUp() { saved = TimeZone.getDefault(); TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); }
    @After public void tearDown() { TimeZone.setDefault(saved); }

    private static long sh(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.clear();
        c.set(y, m - 1, d, h, min, 0);
        return c.getTimeInMillis();
    }

    private static ArrayList<OnOffGroups> groups(OnOffs... sources) {
        ArrayList<OnOffGroups> list = new ArrayList<>();
        for (OnOffs s : sources) list.add(new OnOffGroups(s));
        return list;
    }

    /** settings: off every night 22:00-06:00. */
    private static OnOffs nightlyOff() {
        return new OnOffs("settings", Arrays.asList(new OnOffs.OnOff(sh(2020, 1, 1, 22, 0), sh(2020, 1, 1, 6, 0), 1, false)));
    }

    @Test
    public void insideNightlyOffRangeIsOffUntilMorning() {
        OnOffResult r = OnOffResolver.INSTANCE.resolve(groups(nightlyOff()), sh(2024, 3, 10, 23, 0), false);
        assertEquals(Boolean.FALSE, r.getEnabled());
        assertEquals("in-range/settings", r.getReason());
        assertEquals(sh(2024, 3, 11, 6, 0), r.getChangeTimeMillis());
    }

    @Test
    public void atTheRangeEndTheDeviceIsOnUntilEvening() {
        OnOffResult r = OnOffResolver.INSTANCE.resolve(groups(nightlyOff()), sh(2024, 3, 11, 6, 0), false);
        assertEquals(Boolean.TRUE, r.getEnabled());
        assertEquals("before-range/settings", r.getReason());
        assertEquals(sh(2024, 3, 11, 22, 0), r.getChangeTimeMillis());
    }

    @Test
    public void apiFixedOnOutranksSettingsOff() {
        OnOffs api = new OnOffs("api", Arrays.asList(new OnOffs.OnOff(sh(2024, 3, 10, 22, 30), sh(2024, 3, 10, 23, 30), 5, true)));
        OnOffResult r = OnOffResolver.INSTANCE.resolve(groups(nightlyOff(), api), sh(2024, 3, 10, 23, 0), false);
        assertEquals(Boolean.TRUE, r.getEnabled());
        assertEquals("in-range/api", r.getReason());
        assertEquals(sh(2024, 3, 10, 23, 30), r.getChangeTimeMillis());
    }
}
