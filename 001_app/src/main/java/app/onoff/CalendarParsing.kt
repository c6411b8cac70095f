package app.onoff

import app.media.TimeParser
import java.util.Calendar

/** "yyyy-MM-dd" at the start of text into this calendar (see TimeParser.parseDate). */
fun Calendar.parseDateInto(text: String): Boolean = TimeParser.parseDate(text, this)

/** "HH:mm[:ss]" from index start of text into this calendar (see TimeParser.parseTime). */
fun Calendar.parseTimeInto(start: Int, text: String): Boolean = TimeParser.parseTime(start, text, this)
