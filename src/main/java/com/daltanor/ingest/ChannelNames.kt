package com.daltanor.ingest

import java.text.Normalizer
import java.util.Locale

/**
 * Channel-name normalization for the guide match pass.
 */
object ChannelNames {

    /**
     * Order matters: a token is matched by prefix, so "fhd" and "uhd" are tried before "hd", and
     * "h265" before "h.265".
     */
    private val TOKENS = listOf("fhd", "uhd", "hd", "sd", "4k", "h265", "h.265", "hevc", "hdr", "plus")

    /**
     * Example: "FR/EN Canal+ HD" becomes "canal", since the slash tag, "hd" and the plus sign all
     * go.
     */
    fun normalize(value: String): String {
        // Lowercase, decompose and drop combining diacritical marks.
        val decomposed = Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        val stripped = StringBuilder(decomposed.length)
        for (ch in decomposed) {
            // This range is only the combining diacritical marks block, so other combining marks
            // survive and are later dropped as non-alphanumerics.
            if (ch.code !in 0x0300..0x036F) stripped.append(ch)
        }
        val folded = stripped.toString()

        // Drop a leading place tag, then quality tokens.
        val body = dropTokens(stripPlacePrefix(folded))

        val builder = StringBuilder(body.length)
        // Runs of non-alphanumerics collapse to one space, and leading or trailing runs leave no
        // space because the builder is empty or nothing follows.
        var separator = false
        for (ch in body) {
            if (ch in 'a'..'z' || ch in '0'..'9') {
                if (separator && builder.isNotEmpty()) builder.append(' ')
                builder.append(ch)
                separator = false
            } else {
                separator = true
            }
        }
        return builder.toString()
    }

    // A leading tag like "fr/en " (letters, spaces or dots, a slash, two
    // letters, then whitespace) is dropped.
    private fun stripPlacePrefix(value: String): String {
        if (value.isEmpty() || value[0] !in 'a'..'z') return value
        var i = 1
        while (i < value.length && (value[i] in 'a'..'z' || value[i] == ' ' || value[i] == '.')) i++
        if (i >= value.length || value[i] != '/') return value
        // Exactly two letters must follow the slash; "a/b x" is kept whole.
        if (i + 2 >= value.length || value[i + 1] !in 'a'..'z' || value[i + 2] !in 'a'..'z') return value
        i += 3 // skip the slash and the two letters
        // The tag must be followed by whitespace, so "fr/enx" or a name ending at the tag is
        // returned unchanged.
        if (i >= value.length || !value[i].isWhitespace()) return value
        while (i < value.length && value[i].isWhitespace()) i++
        return value.substring(i)
    }

    // Replace quality tokens, delimited on both sides by non-word characters,
    // with a space.
    private fun dropTokens(value: String): String {
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            var matched = false
            // A token only starts after a non-word character or at the start, so "hd" inside "shd"
            // stays.
            if (i == 0 || !isWord(value[i - 1])) {
                for (token in TOKENS) {
                    if (value.regionMatches(i, token, 0, token.length) &&
                        (i + token.length >= value.length || !isWord(value[i + token.length]))
                    ) {
                        // A space takes the token's place so the words on either side stay apart.
                        out.append(' ')
                        i += token.length
                        matched = true
                        break
                    }
                }
            }
            if (!matched) {
                out.append(value[i])
                i++
            }
        }
        return out.toString()
    }

    private fun isWord(ch: Char) = ch == '_' || ch in 'a'..'z' || ch in '0'..'9' || ch in 'A'..'Z'
}
