/*
 * Ranks every source's batches together and decides the state at now in one of three ways. A range
 * covering now wins (in-range); otherwise the latest finished range from the same day flips its
 * entry's state (after-range); otherwise the next upcoming entry is used (before-range). The
 * switch time comes from findNextEntry. With explanation on, the resolver calls itself at that
 * time to skip switches that would not change the state, then caps long off periods. All time
 * arithmetic goes through one TimeRules in the default zone.
 */
package app.onoff

import app.media.TimeParser
import app.range.Candidates
import app.range.RangeEntry
import app.range.RangeSource
import app.range.RangedValues
import app.range.TimeRules
import app.range.TimedValue
import com.dorsazo.data.OnOffs
import java.util.Calendar
import java.util.TimeZone

/**
 * 根据各来源的开关机设定，计算 now 时刻的开关机状态、原因及下次切换时间
 */
object OnOffResolver {
  fun resolve(onoffs: ArrayList<OnOffGroups>, now: Long, explainReason: Boolean): OnOffResult {
    val rangeValues = ArrayList<RangedValues>()
    onoffs.forEach { group ->
      rangeValues.addAll(group.groups)
    }
    if (rangeValues.isEmpty()) {
      return OnOffResult(null, null, "no-config", -1)
    }
    val timeRules = TimeRules().apply {
      synchronized(this) {
        zone = TimeZone.getDefault()
      }
    }
    // 当前时刻命中的区间，只取有命中的最高优先级
    val matched: List<Candidates> = if (rangeValues.isNotEmpty()) {
      val matchResults = ArrayList<Candidates>()
      // Stops at the first lower priority once something has matched, so only the top tier with a
      // hit is kept. For example, with 511, 501 and 500 where 501 and 500 cover now, only the 501
      // match is kept.
      val sortedValues = rangeValues.sortedByDescending { it.priority }
      var priority = sortedValues.first().priority
      for (ranged in sortedValues) {
        if (ranged.priority < priority && matchResults.isNotEmpty()) {
          break
        }
        priority = ranged.priority
        val matches = timeRules.findMatches(now, ranged) ?: continue
        matchResults.add(matches)
      }
      matchResults
    } else emptyList()

    val lastResult: TimedValue? = timeRules.findNextEntry(now, rangeValues)
    var switchTime: Long = lastResult?.time ?: -1L
    var activeOn: Boolean?
    var reason: String
    var onOff: OnOffs.OnOff?
    if (matched.isNotEmpty()) {
      val candidates = matched.first()
      // In the winning tier, the first candidate's first matching entry decides, and the state is
      // that entry's own on flag.
      onOff = candidates.matches.first() as OnOffs.OnOff
      activeOn = onOff.on
      val from = (candidates.value as OnOffBatch).source
      reason = if (from.source.length > 0) "in-range/${from.source}" else "in-range"
    } else {
      val findActiveEntry: TimedValue? = run {
        if (rangeValues.isEmpty()) {
          return@run null
        }
        val sortedValues = rangeValues.sortedByDescending { it.priority }
        val startEntries = ArrayList<TimedValue>()
        val endEntries = ArrayList<TimedValue>()
        // highMaxPriority ends as the priority of the first batch hit at now. If nothing hits, it
        // becomes Int.MIN_VALUE, so the second pass considers every batch.
        var highMaxPriority = Int.MAX_VALUE
        for (ranged in sortedValues) {
          val p = ranged.priority
          if (startEntries.isNotEmpty() && p < highMaxPriority) continue
          val hit = timeRules.findMatches(now, ranged) ?: continue
          TimeRules.collectStarts(startEntries, hit)
          highMaxPriority = p
        }
        if (highMaxPriority == Int.MAX_VALUE) {
          highMaxPriority = Int.MIN_VALUE
        }
        for (ranged in sortedValues) {
          if (ranged.priority < highMaxPriority) continue
          val candidates: Candidates? = if (ranged.values.isEmpty()) {
            null
          } else {
            val limitStart = TimeRules.truncateToSecond(ranged.limitStart)
            val limitEnd = TimeRules.truncateToSecond(ranged.limitEnd)
            val endOfOff: Long = if (limitStart > 0) timeRules.computeBoundary(5, limitStart, 0L) else 0L
            val maxTimeForOn: Long = if (limitEnd > 0) timeRules.computeBoundary(5, limitEnd, 0L) else 0L
            if (endOfOff > 0 && maxTimeForOn > 0 && endOfOff > now) {
              null
            } else {
              val existMatches = ArrayList<RangeSource>()
              val existNormalized = ArrayList<RangeEntry>()
              var lastLimitEnd = Long.MIN_VALUE
              for (source in ranged.values) {
                val normalized = timeRules.clipRange((source as RangeSource).entry, now, endOfOff, maxTimeForOn, false) ?: continue
                val end = normalized.limitEnd
                // 只保留已结束区间中结束时间最晚的那些
                if (now >= end && end >= lastLimitEnd) {
                  // Ties keep every entry. For example, ends at 08:00, 12:00 and 12:00 with now at
                  // 13:00 leave both 12:00 entries.
                  if (end > lastLimitEnd) {
                    existMatches.clear()
                    existNormalized.clear()
                    lastLimitEnd = end
                  }
                  existMatches.add(source)
                  existNormalized.add(normalized)
                }
              }
              if (existMatches.isEmpty()) null else Candidates(ranged, existMatches, existNormalized)
            }
          }
          if (candidates != null) {
            TimeRules.collectEnds(endEntries, candidates)
          }
        }
        var active: TimedValue? = endEntries.maxByOrNull { it.time }
        // If an end lies at or after the earliest start, the earliest of all ends and starts is
        // used. Otherwise the latest start is used, or an earliest start when a lower-priority
        // batch covered the moment just before it.
        if (startEntries.isNotEmpty()) {
          val firstStart = startEntries.minOf { it.time }
          if (active != null && active.time >= firstStart) {
            active = (endEntries + startEntries).minBy { it.time }
          } else {
            active = startEntries.maxBy { it.time }
            if (active.time == firstStart) {
              val hasLowerMatch = sortedValues.any {
                it.priority < highMaxPriority && timeRules.findMatches(firstStart - 1, it) != null
              }
              if (hasLowerMatch) {
                active = startEntries.minBy { it.time }
              }
            }
          }
        }
        active
      }
      // A finished range counts only if it began on the same day as now. Its entry's state is
      // inverted because now lies after it.
      if (findActiveEntry != null &&
        timeRules.isSameDay(findActiveEntry.normalizedRange.limitStart, now)) {
        onOff = findActiveEntry.value as OnOffs.OnOff
        activeOn = !onOff.on
        val from = (findActiveEntry.values as OnOffBatch).source
        reason = if (from.source.length > 0) "after-range/${from.source}" else "after-range"
      } else if (lastResult != null) {
        onOff = lastResult.value as OnOffs.OnOff
        val from = (lastResult.values as OnOffBatch).source
        reason = if (from.source.length > 0) "before-range/${from.source}" else "before-range"
        // Before the next range, the opposite of its state is assumed only when that range starts
        // today; otherwise the state stays null.
        activeOn = if (timeRules.isSameDay(lastResult.normalizedRange.limitStart, now)) {
          !onOff.on
        } else {
          null
        }
      } else {
        reason = ""
        onOff = null
        activeOn = null
      }
      // An off state with no known switch still gets a time from computeBoundary, given today's
      // Calendar with 00:00 parsed in and now plus one day (86400000 ms).
      if (activeOn == false && switchTime == -1L) {
        val cnt = Calendar.getInstance()
        cnt.parseTimeInto(0, "00:00")
        val realNow = cnt.timeInMillis
        switchTime = timeRules.computeBoundary(1, realNow, now + 86400000)
      }
    }
    lastResult?.let {
      if (explainReason) {
        var count = 5
        // Takes up to 5 look-ahead steps. Each resolves at switchTime without explanation, so the
        // recursion stays one level deep, and moves switchTime on while the state there equals the
        // current one.
        while (count-- > 0) {
          val nextTarget = resolve(onoffs, switchTime, false)
          if (nextTarget.enabled != activeOn) {
            break
          }
          switchTime = nextTarget.changeTimeMillis
        }
      }
    }
    // When the off period lasts at least a day, the reason keeps the original time and the switch
    // time is recomputed from 02:00 today.
    if (activeOn == false && explainReason && switchTime - now >= 86400000){
      // 距离下次开机超过1天
      reason = "long-time-off/org-${TimeParser.formatTime(switchTime)}"

      val cnt = Calendar.getInstance()
      cnt.parseTimeInto(0, "02:00")
      val realNow = cnt.timeInMillis
      switchTime = timeRules.computeBoundary(1, realNow, now + 86400000)
    }
    return OnOffResult(activeOn, onOff, reason, switchTime)
  }
}
