/*
 * Works out where recurring time ranges fall relative to a query instant. computeBoundary moves an
 * entry's start or end into the day, week, month or year of the query, and clipRange turns that
 * into one concrete occurrence within optional limits. findMatches and findNextEntry use clipRange
 * to find the entries active at an instant and the next start or end to come. Entry times are read
 * as Shanghai wall-clock fields and rebuilt in the zone held by `zone`, and adjustForDst corrects
 * the hour near daylight-saving changes. The instance methods share the one Calendar from
 * getCalendar, so each resets its timeZone and time before reading and takes all the fields it
 * needs before calling another method that reuses it.
 */
package app.range

import random.RandomThreadLocal
import sorting.KeyComparator
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min

class TimeRules {
    companion object {
        @JvmField val shanghaiZone = TimeZone.getTimeZone("Asia/Shanghai")!!
        val ShanghaiZone: TimeZone get() = shanghaiZone

        /**
         * Integer division rounds toward zero, so 1500 becomes 1000 and -1500 becomes -1000.
         */
        fun truncateToSecond(millis: Long): Long {
            val millisPerSecond = 1000L
            return (millis / millisPerSecond) * millisPerSecond
        }

        fun collectEnds(
            list: ArrayList<TimedValue>,
            candidates: Candidates,
        ) {
            // matches and ranges are parallel lists built together by findMatches and
            // findNextEntry; each clipped end becomes a TimedValue keyed by that end time.
            for (i in candidates.matches.indices) {
                list.add(TimedValue(candidates.ranges[i].end, candidates.value, candidates.matches[i], candidates.ranges[i]))
            }
        }

        fun collectStarts(
            list: ArrayList<TimedValue>,
            candidates: Candidates,
        ) {
            // Same pairing as collectEnds, keyed by each clipped start instead.
            for (i in candidates.matches.indices) {
                list.add(TimedValue(candidates.ranges[i].start, candidates.value, candidates.matches[i], candidates.ranges[i]))
            }
        }
    }

    /**
     * Holds the Calendar that getCalendar hands out; each method that uses it overwrites its zone
     * and time.
     */
    private val calendarCache = RandomThreadLocal(1)
    /**
     * Zone in which boundaries are rebuilt and dates compared, while entry fields themselves are
     * read in Shanghai time.
     */
    var zone = shanghaiZone

    fun getCalendar(): Calendar {
        return calendarCache.get()!! as Calendar
    }

    fun isSameDay(
        time1: Long,
        time2: Long,
    ): Boolean {
        // Year, month and day are compared in `zone`, so two instants on one Shanghai date can
        // differ when zone is elsewhere.
        val calendar = getCalendar()
        calendar.timeZone = zone
        calendar.timeInMillis = time1
        val year1 = calendar.get(1)
        val month1 = calendar.get(2)
        val day1 = calendar.get(5)
        calendar.timeInMillis = time2
        val year2 = calendar.get(1)
        val month2 = calendar.get(2)
        val day2 = calendar.get(5)
        return year1 == year2 && month1 == month2 && day1 == day2
    }

    // Collects the entries whose range contains target.
    fun findMatches(
        target: Long,
        values: RangedValues,
    ): Candidates? {
        if (values.getValues().isEmpty()) {
            return null
        }

        // A limit of 0 or less means no bound on that side. Positive limits are rebuilt with mode
        // 5, which keeps the full Shanghai date and time but expresses it in `zone`.
        val startLimit = truncateToSecond(values.getLimitStart())
        val endLimit = truncateToSecond(values.getLimitEnd())
        val startWindow = if (startLimit > 0) computeBoundary(5, startLimit, 0L) else 0L
        val endWindow = if (endLimit > 0) computeBoundary(5, endLimit, 0L) else 0L

        // The early exit applies only when both limits exist; a single limit is left to the
        // clipping inside clipRange.
        if (startWindow > 0 && endWindow > 0 && (startWindow > target || endWindow < target)) {
            return null
        }

        val matchedValues = ArrayList<RangeSource>()
        val matchedRanges = ArrayList<Range>()

        for (item in values.getValues()) {
            // null asks clipRange for the occurrence current at target, and only ranges with start
            // <= target < end count, so an entry ending exactly at target is not active.
            val result = clipRange((item as RangeSource).getEntry(), target, startWindow, endWindow, null)
            if (result == null || target >= result.end || result.start > target) {
                continue
            }
            matchedValues.add(item)
            matchedRanges.add(result)
        }

        if (matchedValues.isEmpty()) {
            return null
        } else {
            return Candidates(values, matchedValues, matchedRanges)
        }
    }

    // Picks the nearest upcoming start or end among the active and upcoming entries.
    fun findNextEntry(
        target: Long,
        storageKeys: List<RangedValues>,
    ): TimedValue? {
        if (storageKeys.isEmpty()) {
            return null
        }

        val sorted = storageKeys.sortedWith(KeyComparator<RangedValues>(7))
        val endEntries = ArrayList<TimedValue>()
        val startEntries = ArrayList<TimedValue>()
        // Ends as the highest priority of any key with an entry active at target. After the first
        // match, keys below the current value are skipped, and any later match can only keep or
        // raise it. Ends collected earlier from lower keys stay in endEntries.
        var highestPriority = Int.MAX_VALUE

        for (storageKey in sorted) {
            val priority = storageKey.getPriority()
            if (endEntries.isNotEmpty() && priority < highestPriority) {
                continue
            }
            val candidates = findMatches(target, storageKey)
            if (candidates != null) {
                collectEnds(endEntries, candidates)
                highestPriority = priority
            }
        }

        // With no active entry, every key may supply the next start.
        if (highestPriority == Int.MAX_VALUE) {
            highestPriority = Int.MIN_VALUE
        }

        // Second pass: each key at or above that priority offers its nearest occurrence starting
        // after target.
        for (storageKey in sorted) {
            if (storageKey.getPriority() < highestPriority) {
                continue
            }

            val candidates =
                run {
                    if (storageKey.getValues().isEmpty()) {
                        return@run null
                    }
                    val startLimit = truncateToSecond(storageKey.getLimitStart())
                    val endLimit = truncateToSecond(storageKey.getLimitEnd())

                    // Same limit conversion as findMatches. Here the key is dropped only when both
                    // limits exist and the end limit is already before target.
                    val earliestPast = if (startLimit > 0) computeBoundary(5, startLimit, 0L) else 0L
                    val queryDate = if (endLimit > 0) computeBoundary(5, endLimit, 0L) else 0L
                    if (earliestPast > 0 && queryDate > 0 && queryDate < target) {
                        return@run null
                    }

                    val entriesInRange = ArrayList<RangeSource>()
                    val entryRanges = ArrayList<Range>()
                    var earliestStart = Long.MAX_VALUE

                    for (storageKey2 in storageKey.getValues()) {
                        // true asks for the next occurrence. Only starts strictly after target are
                        // kept, and a strictly earlier start clears both lists, so every entry
                        // tied at the earliest start is kept.
                        val result = clipRange((storageKey2 as RangeSource).getEntry(), target, earliestPast, queryDate, true)
                        if (result != null && target < result.start && result.start <= earliestStart) {
                            if (result.start < earliestStart) {
                                entriesInRange.clear()
                                entryRanges.clear()
                                earliestStart = result.start
                            }
                            entriesInRange.add(storageKey2)
                            entryRanges.add(result)
                        }
                    }

                    if (entriesInRange.isEmpty()) {
                        null
                    } else {
                        Candidates(storageKey, entriesInRange, entryRanges)
                    }
                }

            if (candidates == null) {
                continue
            }

            collectStarts(startEntries, candidates)
        }

        // With no active entry, the earliest upcoming start is the answer, or null when there is
        // none.
        val earliest = startEntries.minByOrNull { it.time }
        if (endEntries.isEmpty()) {
            return earliest
        }

        val latestEnd = endEntries.maxOf { it: TimedValue -> it.time }

        // When no start comes before the last active end, the answer is an end. Example: with ends
        // at 10:00 and 12:00, a start at 13:00 returns the 10:00 end here, and a start at 11:00
        // goes to the else branch, which also returns the 10:00 end as the earliest of all.
        if (earliest == null || earliest.time > latestEnd) {
            val earliestEnd = endEntries.minByOrNull { it: TimedValue -> it.time }
            if (earliestEnd != null && earliestEnd.time == latestEnd) {
                for (storageKey in sorted) {
                    if (storageKey.getPriority() >= highestPriority) {
                        continue
                    }

                    val result = findMatches(latestEnd, storageKey)

                    if (result == null) {
                        continue
                    }

                    return endEntries.maxByOrNull { it2 -> it2.time }
                }
            }
            return earliestEnd
        } else {
            return (startEntries + endEntries).minBy { it.time }
        }
    }

    fun isMidnight(time: Long): Boolean {
        // Tests hour, minute, second and millisecond in Shanghai time, not in `zone`.
        val calendar = getCalendar()
        calendar.timeZone = shanghaiZone
        calendar.timeInMillis = time
        return calendar.get(11) == 0 && calendar.get(12) == 0 && calendar.get(13) == 0 && calendar.get(14) == 0
    }

    // Keeps the Shanghai hour of targetTime when adjustedTime falls near a daylight-saving change in timeZone.
    fun adjustForDst(
        targetTime: Long,
        adjustedTime: Long,
        timeZone: TimeZone,
    ): Long {
        if (!timeZone.useDaylightTime()) {
            return adjustedTime
        }

        val calendar = getCalendar()
        calendar.timeZone = shanghaiZone
        calendar.timeInMillis = targetTime
        val targetHour = calendar.get(11)

        calendar.clear()
        calendar.timeZone = timeZone
        calendar.timeInMillis = adjustedTime
        val adjustedHour = calendar.get(11)

        // Offsets two hours either side show whether adjustedTime lies just after a change
        // (previous differs) or just before one (next differs).
        val currentOffset = timeZone.getOffset(adjustedTime)
        val previousOffset = timeZone.getOffset(adjustedTime - 2 * 3600 * 1000)
        val nextOffset = timeZone.getOffset(adjustedTime + 2 * 3600 * 1000)

        // Hours differ: just after a change, the result is the start of the current hour in
        // timeZone, with minute and second set to zero. Just before a change, or with no change
        // nearby, the hour is reset to targetHour on the same date.
        if (targetHour != adjustedHour) {
            if (currentOffset != previousOffset) {
                calendar.set(12, 0)
                calendar.set(13, 0)
                return calendar.timeInMillis
            }
            if (currentOffset != nextOffset) {
                calendar.set(14, 0)
                calendar.set(11, targetHour)
                return calendar.timeInMillis
            }
            calendar.set(11, targetHour)
            return calendar.timeInMillis
        } else {
            // Hours agree: after a change, moving back by the offset difference finds the earlier
            // instant with the same hour. Example: when the offset falls by one hour,
            // previousOffset - currentOffset is one hour, so the result moves an hour earlier and
            // is kept if it still shows targetHour.
            if (currentOffset != previousOffset) {
                calendar.timeInMillis = calendar.timeInMillis - (previousOffset - currentOffset)
                if (calendar.get(11) == targetHour) {
                    return calendar.timeInMillis
                }
            }
            return adjustedTime
        }
    }

    // Moves the repeating parts of referenceTime (per mode 1..5) into the period of targetNearestTime; -1 if impossible.
    fun computeBoundary(
        priority: Int,
        referenceTime: Long,
        targetNearestTime: Long,
    ): Long {
        // The query's date is read in `zone` and the reference's fields in Shanghai time, then the
        // result is built in `zone`. clear() resets every field, millisecond included, before the
        // mode-specific set.
        val calendar = getCalendar()
        calendar.timeZone = zone
        calendar.timeInMillis = targetNearestTime

        val nearestYear = calendar.get(1)
        val nearestMonth = calendar.get(2)
        val nearestDay = calendar.get(5)
        val maxDay = calendar.getActualMaximum(5)

        calendar.timeZone = shanghaiZone
        calendar.timeInMillis = referenceTime
        val weekDay = calendar.get(7)

        val year = calendar.get(1)
        val month = calendar.get(2)
        val day = calendar.get(5)
        val hour = calendar.get(11)
        val minute = calendar.get(12)
        val second = calendar.get(13)

        calendar.clear()
        calendar.timeZone = zone

        // Mode 1 keeps the reference's time on the query's date (08:30 with a query on the 5th
        // gives the 5th at 08:30). Mode 2 keeps its weekday and time in the query's week, 3 its
        // day of month in the query's month, 4 its month and day in the query's year, and 5 the
        // whole reference date.
        when (priority) {
            1 -> {
                calendar.set(nearestYear, nearestMonth, nearestDay, hour, minute, second)
            }

            2 -> {
                calendar.timeInMillis = targetNearestTime
                calendar.set(7, weekDay)
                calendar.set(11, hour)
                calendar.set(12, minute)
                calendar.set(13, second)
            }

            3 -> {
                // A day that the query's month lacks gives -1; example: the 31st against a 30-day
                // month.
                if (day > maxDay) {
                    return -1L
                }
                calendar.set(nearestYear, nearestMonth, day, hour, minute, second)
            }

            4 -> {
                calendar.set(nearestYear, month, day, hour, minute, second)
            }

            5 -> {
                calendar.set(year, month, day, hour, minute, second)
            }

            else -> {
                return -1L
            }
        }

        // Milliseconds carried over from mode 2's starting time are cut here, then the hour is
        // corrected for daylight saving in `zone`.
        val boundary = truncateToSecond(calendar.timeInMillis)
        return adjustForDst(referenceTime, boundary, zone)
    }

    /**
     * Moves baseTime one period of the given mode later in the given zone. adjustForDst then
     * restores referenceTime's Shanghai hour if the step crossed a daylight-saving change. Modes
     * outside 1..4, 5 included, leave the time where it is.
     */
    fun shiftForward(
        priority: Int,
        referenceTime: Long,
        baseTime: Long,
        zone: TimeZone,
    ): Long {
        val calendar = getCalendar()
        calendar.timeZone = zone
        calendar.timeInMillis = baseTime

        when (priority) {
            // Days and weeks add fixed milliseconds. Months skip months too short for the day,
            // e.g. Jan 31 moves to Mar 31. Years use Calendar.add, which clamps the day.
            1 -> calendar.timeInMillis = baseTime + 24 * 3600 * 1000

            2 -> calendar.timeInMillis = baseTime + 7 * 24 * 3600 * 1000

            3 -> {
                val day = calendar.get(5)
                // Setting the day to 1 first keeps add from clamping or rolling the day while the
                // loop tests month lengths.
                calendar.set(5, 1)
                do {
                    calendar.add(2, 1)
                } while (calendar.getActualMaximum(5) < day)
                calendar.set(5, day)
            }

            4 -> calendar.add(1, 1)

            else -> {
                calendar.timeInMillis = baseTime
            }
        }

        return adjustForDst(referenceTime, calendar.timeInMillis, zone)
    }

    /**
     * Mirror of shiftForward, one period earlier; in mode 3, March 31 goes back past February to
     * January 31.
     */
    fun shiftBack(
        priority: Int,
        referenceTime: Long,
        baseTime: Long,
        zone: TimeZone,
    ): Long {
        val calendar = getCalendar()
        calendar.timeZone = zone
        calendar.timeInMillis = baseTime

        when (priority) {
            1 -> calendar.timeInMillis = baseTime - 24 * 3600 * 1000

            2 -> calendar.timeInMillis = baseTime - 7 * 24 * 3600 * 1000

            3 -> {
                val day = calendar.get(5)
                calendar.set(5, 1)
                do {
                    calendar.add(2, -1)
                } while (calendar.getActualMaximum(5) < day)
                calendar.set(5, day)
            }

            4 -> calendar.add(1, -1)

            else -> {
                calendar.timeInMillis = baseTime
            }
        }

        return adjustForDst(referenceTime, calendar.timeInMillis, zone)
    }

    // Projects entry onto the period around queryTime, clipped to startLimit/endLimit; findNextStart picks the next (true), previous (false) or current (null) occurrence.
    fun clipRange(
        entry: Range,
        queryTime: Long,
        startLimit: Long,
        endLimit: Long,
        findNextStart: Boolean?,
    ): Range? {
        val queryDay: Long

        // queryDay is the query pulled inside the limits; example: with startLimit on the 10th and
        // a query on the 3rd, boundaries are built for the 10th.
        if (startLimit > 0 && startLimit > queryTime) {
            queryDay = startLimit
        } else if (endLimit > 0 && endLimit < queryTime) {
            queryDay = endLimit
        } else {
            queryDay = queryTime
        }

        var startTime = computeBoundary(entry.mode, entry.start, queryDay)
        var endTime = computeBoundary(entry.mode, entry.end, queryDay)

        // A zero-length entry is rejected unless both ends are Shanghai midnight. The wrap step
        // below turns that case into a full day: end 00:00 is not after start 00:00, so the end
        // moves one day on.
        if (entry.start == entry.end && !(isMidnight(entry.start) && isMidnight(entry.end))) {
            return null
        }

        // Among valid modes only mode 3 returns -1, so any other failure, an unknown mode
        // included, yields null.
        if (startTime == -1L || endTime == -1L) {
            if (entry.mode != 3) {
                return null
            }

            val monthInterval = 4 * 7 * 24 * 3600 * 1000L
            // Next or previous: step four weeks at a time from queryTime until the month has the
            // day. Current: try once, four weeks before queryDay; example: the 31st queried in
            // April gives the March 31 occurrence.
            if (findNextStart != null) {
                val shift = if (!findNextStart) -monthInterval else monthInterval
                var adjustedTime = queryTime
                while (startTime == -1L || endTime == -1L) {
                    adjustedTime += shift
                    startTime = computeBoundary(entry.mode, entry.start, adjustedTime)
                    endTime = computeBoundary(entry.mode, entry.end, adjustedTime)
                }
            } else {
                val previousTime = queryDay - monthInterval
                startTime = computeBoundary(entry.mode, entry.start, previousTime)
                endTime = computeBoundary(entry.mode, entry.end, previousTime)
                if (startTime == -1L || endTime == -1L) {
                    return null
                }
            }
        }

        // End not after start: if the end's Shanghai time of day is not later than the start's,
        // the range crosses midnight. The end moves one day on, and by a whole period if that is
        // still not after the start. Example: daily 22:00–06:00 ends at 06:00 the next day, and
        // weekly Friday 22:00 to Monday 06:00 moves Monday on by a week.
        if (endTime <= startTime) {
            val calendar = getCalendar()
            calendar.timeZone = shanghaiZone
            calendar.timeInMillis = entry.end

            var limitEndSeconds = calendar.get(11) * 3600 + calendar.get(12) * 60 + calendar.get(13)

            calendar.timeInMillis = entry.start
            var limitStartSeconds = calendar.get(11) * 3600 + calendar.get(12) * 60 + calendar.get(13)

            if (limitEndSeconds <= limitStartSeconds) {
                var nextEnd = shiftForward(1, entry.end, endTime, zone)

                if (nextEnd <= startTime) {
                    nextEnd = shiftForward(entry.mode, entry.end, endTime, zone)
                }
                endTime = nextEnd
            }
        }

        // Clipped values only choose the shift below; the unclipped times are the ones shifted.
        val clippedStart = if (startLimit > 0) max(startTime, startLimit) else startTime
        val clippedEnd = if (endLimit > 0) min(endTime, endLimit) else endTime

        // Next: move ahead once the clipped start has been reached. Previous: move back while the
        // range is not yet over. Current: move back if it has not yet started.
        // Mode 3 moves the end with the start, so both stay in one occurrence.
        val length = endTime - startTime
        // Example for true: daily 09:00–17:00 queried at 10:00 has already started, so the result
        // is tomorrow's 09:00–17:00.
        if (findNextStart == true && queryTime >= clippedStart) {
            startTime = shiftForward(entry.mode, entry.start, startTime, zone)
            endTime = if (entry.mode == 3) adjustForDst(entry.end, startTime + length, zone) else shiftForward(entry.mode, entry.end, endTime, zone)
        } else if (findNextStart == false && queryTime < clippedEnd) {
            startTime = shiftBack(entry.mode, entry.start, startTime, zone)
            endTime = if (entry.mode == 3) adjustForDst(entry.end, startTime + length, zone) else shiftBack(entry.mode, entry.end, endTime, zone)
        } else if (findNextStart == null && queryTime < clippedStart) {
            // Example for null: daily 22:00–06:00 queried at 03:00 first yields tonight's 22:00
            // start, which has not begun, so both move back a day, to last night's 22:00 through
            // 06:00 today.
            startTime = shiftBack(entry.mode, entry.start, startTime, zone)
            endTime = if (entry.mode == 3) adjustForDst(entry.end, startTime + length, zone) else shiftBack(entry.mode, entry.end, endTime, zone)
        }

        if (startLimit > 0) {
            startTime = max(startTime, startLimit)
        }

        if (endLimit > 0) {
            endTime = min(endTime, endLimit)
        }

        // Clipping to the limits can leave start after end, meaning no occurrence falls within
        // them; start equal to end is still returned.
        return if (startTime > endTime) {
            null
        } else {
            Range(5, startTime, endTime)
        }
    }
}
