package com.daltanor.ingest

import java.net.URI

/**
 * Hand-written scans over playlist text: M3U attributes, episode markers, years, whitespace and
 * URL paths. Marker finders return the `[start, end)` span of the marker, or null.
 */
object TextScan {

    fun isDigit(c: Char): Boolean = c in '0'..'9'

    private fun isAlnum(c: Char): Boolean = c.isLetterOrDigit()

    /** True when no letter or digit touches the span `[start, end)` on either side. */
    private fun bounded(s: String, start: Int, end: Int): Boolean =
        (start == 0 || !isAlnum(s[start - 1])) && (end >= s.length || !isAlnum(s[end]))

    /** End of the digit run starting at [from] (== [from] when there is none). */
    private fun digitsEnd(s: String, from: Int): Int {
        var i = from
        while (i < s.length && isDigit(s[i])) i++
        return i
    }

    /**
     * Fills [out] with `name -> value` for each `name="value"` (or `name=value`) pair; names are
     * lowercased, a quoted value keeps its commas and spaces, and tokens without `=` are skipped.
     */
    fun parseAttributes(text: String, out: MutableMap<String, String>) {
        var i = 0
        val n = text.length
        while (i < n) {
            while (i < n && text[i].isWhitespace()) i++
            val nameStart = i
            while (i < n && !text[i].isWhitespace() && text[i] != '=') i++
            val name = text.substring(nameStart, i)
            // A token with no '=' (such as `-1`) is dropped; i already sits past it, so the next
            // pass skips the whitespace after it.
            if (i >= n || text[i] != '=') continue
            i++ // '='
            val value: String
            if (i < n && text[i] == '"') {
                val close = text.indexOf('"', i + 1)
                // An unclosed quote takes the rest of the text as the value and ends the scan.
                val end = if (close < 0) n else close
                value = text.substring(i + 1, end)
                i = if (close < 0) n else close + 1
            } else {
                val start = i
                while (i < n && !text[i].isWhitespace()) i++
                value = text.substring(start, i)
            }
            // A pair with an empty name, such as `="x"`, is read past but not stored; a repeated
            // name keeps the last value.
            if (name.isNotEmpty()) out[name.lowercase()] = value
        }
    }

    /**
     * `S01E02` / `T2E10` with [letter] as the season letter, case-insensitive. With [wordStart]
     * the marker must begin a word; without it, a marker glued to the word before it also counts.
     */
    fun findLetterEpisode(name: String, letter: Char, wordStart: Boolean = true): IntArray? {
        var i = 0
        while (i < name.length) {
            if (name[i].equals(letter, ignoreCase = true) && (!wordStart || i == 0 || !isAlnum(name[i - 1]))) {
                val seasonEnd = digitsEnd(name, i + 1)
                // The season needs at least one digit and the E must follow it directly, so `S01
                // E02` is not a match.
                if (seasonEnd > i + 1 && seasonEnd < name.length && name[seasonEnd].equals('E', ignoreCase = true)) {
                    val episodeEnd = digitsEnd(name, seasonEnd + 1)
                    // The episode must end the word: `S01E02x` fails, while `S01E02 x` gives the
                    // span [5, 11] in "Dark s01e02 x".
                    if (episodeEnd > seasonEnd + 1 && (episodeEnd >= name.length || !isAlnum(name[episodeEnd]))) {
                        return intArrayOf(i, episodeEnd)
                    }
                }
            }
            // Advances one character at a time, so with wordStart off a letter inside a word, such
            // as the T of "ShowT2E10", can start the match.
            i++
        }
        return null
    }

    /** `1x02`: a season of 1-2 digits, `x`, an episode of 1-3 digits, as a word of its own. */
    fun findNxM(name: String): IntArray? {
        var i = 0
        while (i < name.length) {
            if (isDigit(name[i]) && (i == 0 || !isAlnum(name[i - 1]))) {
                val seasonEnd = digitsEnd(name, i)
                // The season takes one or two digits, so "Lost 100x02" fails here.
                if (seasonEnd - i in 1..2 && seasonEnd < name.length && name[seasonEnd].equals('x', ignoreCase = true)) {
                    val episodeEnd = digitsEnd(name, seasonEnd + 1)
                    if (episodeEnd - seasonEnd - 1 in 1..3 && bounded(name, i, episodeEnd)) return intArrayOf(i, episodeEnd)
                }
                // Jumps past the whole digit run, because a digit inside the run can never start a
                // word.
                i = seasonEnd
            } else {
                i++
            }
        }
        return null
    }

    /**
     * One of [words] (case-insensitive, a whole word) followed by a number, e.g. `Temporada 2`;
     * further word-number pairs right after it (`Season 1 Episode 3`) join the same span.
     */
    fun findWordEpisode(name: String, vararg words: String): IntArray? {
        var start = -1
        var end = -1
        var i = 0
        while (i < name.length) {
            val pairEnd = wordNumberAt(name, i, words)
            if (pairEnd > 0) {
                if (start < 0) start = i
                end = pairEnd
                // Several pairs join one span only while separators alone lie between them.
                i = pairEnd
                // Separators between pairs: spaces and light punctuation.
                while (i < name.length && (name[i].isWhitespace() || name[i] in "-,.:|")) i++
                continue
            }
            // Only the first run of pairs counts. "Show Temporada 2 - Episódio 13" gives [5, 30],
            // and the scan stops at the first gap after that run.
            if (start >= 0) break
            i++
        }
        return if (start >= 0) intArrayOf(start, end) else null
    }

    /** End of `word <spaces> digits` at [at], or -1. */
    private fun wordNumberAt(name: String, at: Int, words: Array<out String>): Int {
        if (at > 0 && isAlnum(name[at - 1])) return -1
        for (w in words) {
            if (!name.regionMatches(at, w, 0, w.length, ignoreCase = true)) continue
            var j = at + w.length
            // A letter right after the word rejects it ("Temporadas"), but a digit may follow
            // directly ("Temporada2").
            if (j < name.length && isAlnum(name[j]) && !isDigit(name[j])) continue
            while (j < name.length && name[j].isWhitespace()) j++
            val numEnd = digitsEnd(name, j)
            if (numEnd > j && (numEnd >= name.length || !isAlnum(name[numEnd]))) return numEnd
        }
        return -1
    }

    /** A standalone year from 1900 to 2099, such as `Filme (2019)`. */
    fun containsYear(name: String): Boolean {
        var i = 0
        while (i < name.length) {
            if (isDigit(name[i])) {
                val end = digitsEnd(name, i)
                // Only a run of exactly four digits counts, so "Canal 12019" (five digits) and the
                // 1920 inside "1920x1080" (a letter follows it) do not.
                if (end - i == 4 && bounded(name, i, end) && name.substring(i, end).toInt() in 1900..2099) return true
                i = end
            } else {
                i++
            }
        }
        return false
    }

    /** Trims and collapses every whitespace run to one space. */
    fun collapseSpaces(s: String): String {
        val sb = StringBuilder(s.length)
        var pendingSpace = false
        for (c in s) {
            if (c.isWhitespace()) {
                // Whitespace before the first kept character never sets the flag, and a trailing
                // flag is never flushed, so both ends come out trimmed.
                pendingSpace = sb.isNotEmpty()
            } else {
                if (pendingSpace) sb.append(' ')
                sb.append(c)
                pendingSpace = false
            }
        }
        return sb.toString()
    }

    /** The raw path of [url], or null when it doesn't parse. */
    fun urlPath(url: String): String? = runCatching { URI(url.trim()).rawPath }.getOrNull()
}
