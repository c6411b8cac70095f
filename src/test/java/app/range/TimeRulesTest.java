package app.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;

/** The range rules on edge times: overnight ranges, half-open ends, short months, priorities. */
public class TimeRulesTest {
    private final TimeRules rules = new TimeRules();

    private static long sh(int y, int m, int d, int h, int min) {
        return at("Asia/Shanghai", y, m, d, h, min);
    }

    private static long at(String zone, int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
        c.clear();
        c.set(y, m - 1, d, h, min, 0);
        return c.getTimeInMillis();
    }

    private static RangedValues values(int priority, RangeEntry... entries) {
        List<RangeEntry> list = new ArrayList<>(Arrays.asList(entries));
        return new RangedValues() {
            public List getValues() { return list; }
            public long getLimitEnd() { return 0L; }
            public long getLimitStart() { return 0L; }
            public int getPriority() { return priority; }
        };
    }

    @Test
    public void overnightDailyRangeSpansMidnightAndEndIsExclusive() {
        RangeEntry night = new RangeEntry(1, sh(2020, 1, 1, 22, 0), sh(2020, 1, 1, 2, 0));
        RangeEntry current = rules.clipRange(night, sh(2024, 3, 10, 1, 0), 0L, 0L, null);
        assertNotNull(current);
        assertEquals(sh(2024, 3, 9, 22, 0), current.getStart());
        assertEquals(sh(2024, 3, 10, 2, 0), current.getEnd());

        RangedValues v = values(1, night);
        assertNotNull(rules.findMatches(sh(2024, 3, 10, 1, 59), v));
        assertNull(rules.findMatches(sh(2024, 3, 10, 2, 0), v));
        assertNotNull(rules.findMatches(sh(2024, 3, 10, 22, 0), v));
    }

    @Test
    public void monthlyDay31SkipsShortMonths() {
        long start = sh(2024, 1, 31, 10, 0);
        long end = sh(2024, 1, 31, 12, 0);
        assertEquals(-1L, rules.computeBoundary(3, start, sh(2024, 4, 15, 0, 0)));
        RangeEntry next = rules.clipRange(new RangeEntry(3, start, end), sh(2024, 4, 15, 0, 0), 0L, 0L, true);
        assertNotNull(next);
        assertEquals(sh(2024, 5, 31, 10, 0), next.getStart());
        assertEquals(sh(2024, 5, 31, 12, 0), next.getEnd());
        // moving on from January 31 passes February, for a day range and an overnight one
        RangeEntry after = rules.clipRange(new RangeEntry(3, start, end), sh(2024, 1, 31, 13, 0), 0L, 0L, true);
        assertEquals(sh(2024, 3, 31, 10, 0), after.getStart());
        RangeEntry night = rules.clipRange(new RangeEntry(3, sh(2024, 1, 31, 22, 0), sh(2024, 1, 31, 2, 0)), sh(2024, 1, 31, 23, 0), 0L, 0L, true);
        assertEquals(sh(2024, 3, 31, 22, 0), night.getStart());
        assertEquals(sh(2024, 4, 1, 2, 0), night.getEnd());
    }

    @Test
    public void nextEntryIsTheSoonestBoundaryOfTheWinningPriority() {
        RangedValues day = values(1, new RangeEntry(1, sh(2020, 1, 1, 8, 0), sh(2020, 1, 1, 20, 0)));
        RangedValues lunch = values(2, new RangeEntry(1, sh(2020, 1, 1, 12, 0), sh(2020, 1, 1, 13, 0)));
        List<RangedValues> keys = Arrays.asList(lunch, day);
        // before lunch the lunch start comes first
        assertEquals(sh(2024, 3, 10, 12, 0), rules.findNextEntry(sh(2024, 3, 10, 10, 0), keys).getTime());
        // during lunch, its end
        assertEquals(sh(2024, 3, 10, 13, 0), rules.findNextEntry(sh(2024, 3, 10, 12, 30), keys).getTime());
        // in the evening, the day range's end; at night, tomorrow's start
        assertEquals(sh(2024, 3, 10, 20, 0), rules.findNextEntry(sh(2024, 3, 10, 18, 0), keys).getTime());
        assertEquals(sh(2024, 3, 11, 8, 0), rules.findNextEntry(sh(2024, 3, 10, 21, 0), keys).getTime());
    }

    @Test
    public void storedShanghaiClockIsTheDevicesWallClockAcrossWeeksAndDst() {
        // weekly Monday 09:00-17:00, device in UTC: this Monday's range from a Monday, next Monday's from a Sunday
        rules.setZone(TimeZone.getTimeZone("UTC"));
        RangeEntry work = new RangeEntry(2, sh(2024, 3, 11, 9, 0), sh(2024, 3, 11, 17, 0));
        RangeEntry now = rules.clipRange(work, at("UTC", 2024, 3, 18, 10, 0), 0L, 0L, null);
        assertEquals(at("UTC", 2024, 3, 18, 9, 0), now.getStart());
        assertEquals(at("UTC", 2024, 3, 18, 17, 0), now.getEnd());
        assertEquals(at("UTC", 2024, 3, 18, 9, 0), rules.clipRange(work, at("UTC", 2024, 3, 17, 12, 0), 0L, 0L, true).getStart());

        // daily 08:00-20:00 in Berlin: the day summer time starts keeps 08:00 and 20:00 (a day is then 23 hours)
        rules.setZone(TimeZone.getTimeZone("Europe/Berlin"));
        RangeEntry day = new RangeEntry(1, sh(2020, 1, 1, 8, 0), sh(2020, 1, 1, 20, 0));
        RangeEntry next = rules.clipRange(day, at("Europe/Berlin", 2024, 3, 30, 12, 0), 0L, 0L, true);
        assertEquals(at("Europe/Berlin", 2024, 3, 31, 8, 0), next.getStart());
        assertEquals(at("Europe/Berlin", 2024, 3, 31, 20, 0), next.getEnd());
    }
}
