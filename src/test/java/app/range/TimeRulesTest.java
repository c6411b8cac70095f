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
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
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
}
