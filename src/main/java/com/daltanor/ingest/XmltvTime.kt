package com.daltanor.ingest

/**
 * Parses XMLTV timestamps to UTC unix-epoch seconds.
 *
 * XMLTV timestamps are the 14-digit `YYYYMMDDHHMMSS` form followed by an optional
 * ` +HHMM` / ` -HHMM` offset. The trailing offset is applied to get UTC; without
 * one the timestamp is taken as UTC.
 *
 * Returns null on anything non-conforming; callers skip the programme and count it.
 */
object XmltvTime {
    fun parse(raw: String): Long? {
        val s = raw.trim()
        if (s.length < 14) return null
        for (i in 0 until 14) if (s[i] !in '0'..'9') return null

        val year = digits(s, 0, 4)
        val month = digits(s, 4, 6)
        val day = digits(s, 6, 8)
        // Only 14 digits are checked, so any text after them must be optional whitespace and a
        // sign with exactly four digits; anything else returns null.
        val hour = digits(s, 8, 10)
        val minute = digits(s, 10, 12)
        val second = digits(s, 12, 14)
        // Day is checked against the real month length, so 20230229 is rejected but 20240229
        // passes.
        if (month !in 1..12 || day !in 1..daysInMonth(year, month) ||
            hour > 23 || minute > 59 || second > 59
        ) return null

        var idx = 14
        while (idx < s.length && s[idx].isWhitespace()) idx++

        // Seconds to subtract from the local wall-clock time to get UTC: positive
        // for offsets east of UTC (+HHMM), negative for west (-HHMM).
        val localOffsetSeconds: Long
        if (idx < s.length) {
            val sign = when (s[idx]) {
                '+' -> 1L
                '-' -> -1L
                else -> return null
            }
            idx += 1
            // Exactly four digits must end the string; "+01" or "+0100Z" returns null.
            if (s.length - idx != 4) return null
            var mag = 0L
            for (i in 0 until 4) {
                val c = s[idx + i]
                if (c !in '0'..'9') return null
                mag = mag * 10 + (c - '0')
            }
            val oh = mag / 100
            val om = mag % 100
            if (oh > 23 || om > 59) return null
            localOffsetSeconds = sign * (oh * 3600 + om * 60)
        } else {
            localOffsetSeconds = 0L // no offset == UTC
        }

        // Example: 20240101000000 +0100 gives naive 1704067200; subtracting 3600 gives 1704063600,
        // which is 2023-12-31 23:00 UTC.
        val naive = daysFromCivil(year, month, day) * 86400 +
            hour.toLong() * 3600 + minute * 60 + second
        return naive - localOffsetSeconds
    }

    private fun digits(s: String, from: Int, to: Int): Int {
        var v = 0
        for (i in from until to) v = v * 10 + (s[i] - '0')
        return v
    }

    private fun isLeap(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0)

    private fun daysInMonth(y: Int, m: Int): Int = when (m) {
        2 -> if (isLeap(y)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    // days_from_civil: days since 1970-01-01 for a proleptic Gregorian Y/M/D.
    private fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
        val y = if (m <= 2) y0 - 1 else y0
        // Floor division for negative years, since integer division truncates toward zero.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        // March-based day of year: March is month 0, so the leap day falls at the end. Example: m
        // = 3, d = 1 gives (153*0+2)/5 + 0 = 0.
        val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
        val doe = yoe.toLong() * 365 + yoe / 4 - yoe / 100 + doy
        // 719468 is the day count from 0000-03-01 to 1970-01-01, so 1970-01-01 maps to 0.
        return era * 146097L + doe - 719468L
    }
}
