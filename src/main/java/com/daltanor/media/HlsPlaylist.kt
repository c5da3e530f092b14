/*
 * Turns the text of an HLS master or media playlist into one immutable value. parse walks the
 * trimmed, non-empty lines once. Tag lines update running state: target duration, sequence
 * counter, current key, and pending bandwidth or duration. The next URI line consumes that state
 * and becomes either a variant or a segment. Every URI is resolved against baseUrl, and an
 * unsupported key method makes parse throw only after the whole walk.
 */
package com.daltanor.media

import java.net.URI

/**
 * encrypted stays true once any non-NONE key tag appears, even if a later tag switches keys off.
 */
data class HlsPlaylist(
    val isMaster: Boolean,
    /** (bandwidth, uri) — master playlists only. */
    val variants: List<Pair<Long, String>>,
    val targetDurationSec: Double,
    val mediaSequence: Long,
    val segments: List<HlsSegment>,
    /** fMP4 init section (`#EXT-X-MAP`) URI, if present. */
    val mapUrl: String?,
    val encrypted: Boolean,
    val endList: Boolean
) {
    /**
     * maxByOrNull keeps the first of equal maxima, so tied bandwidths pick the earliest variant;
     * it returns null for media playlists.
     */
    fun bestVariant(): String? = variants.maxByOrNull { it.first }?.second

    companion object {
        @Throws(EncryptedStreamException::class)
        fun parse(text: String, baseUrl: String): HlsPlaylist {
            val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            // This is decided before the walk, so URI lines that precede the first STREAM-INF
            // still count as variants.
            val isMaster = lines.any { it.startsWith("#EXT-X-STREAM-INF") }

            val variants = ArrayList<Pair<Long, String>>()
            val segments = ArrayList<HlsSegment>()
            // The default of 6.0 also serves as the EXTINF fallback below.
            var targetDuration = 6.0
            var mediaSeq = 0L
            var endList = false

            var currentKeyUri: String? = null
            var currentIv: ByteArray? = null
            // The value -1 means no sequence has been assigned yet.
            var nextSequence = -1L
            var pendingBandwidth = -1L
            var pendingDuration = -1.0
            var mapUrl: String? = null
            var encrypted = false
            var unsupported = false

            for (line in lines) {
                when {
                    line.startsWith("#EXT-X-TARGETDURATION:") ->
                        targetDuration = line.substringAfter(':').toDoubleOrNull() ?: targetDuration
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> {
                        // An unparsable value gives 0. For example, MEDIA-SEQUENCE:100 sets
                        // nextSequence to 99, so the next segment gets 100.
                        mediaSeq = line.substringAfter(':').toLongOrNull() ?: 0
                        nextSequence = mediaSeq - 1
                    }
                    line.startsWith("#EXT-X-MAP:") ->
                        mapUrl = attribute(line, "URI")?.let { resolve(baseUrl, it) }
                    line.startsWith("#EXT-X-KEY:") -> {
                        // A missing METHOD is treated like NONE.
                        val method = attribute(line, "METHOD") ?: "NONE"
                        when (method) {
                            "NONE" -> {
                                currentKeyUri = null
                                currentIv = null
                            }
                            "AES-128" -> {
                                encrypted = true
                                currentKeyUri = attribute(line, "URI")?.let { resolve(baseUrl, it) }
                                // This IV applies to every later segment until the next KEY tag.
                                currentIv = attribute(line, "IV")?.let { parseIv(it) }
                            }
                            else -> { encrypted = true; unsupported = true }
                        }
                    }
                    line.startsWith("#EXT-X-ENDLIST") -> endList = true
                    line.startsWith("#EXT-X-STREAM-INF:") -> {
                        // A missing or unparsable bandwidth becomes 0.
                        pendingBandwidth = attribute(line, "BANDWIDTH")?.toLongOrNull() ?: 0
                    }
                    line.startsWith("#EXTINF:") -> {
                        // For example, "#EXTINF:9.009,title" gives 9.009. An unparsable value
                        // falls back to the current target duration.
                        pendingDuration = line.substringAfter(':').substringBefore(',').toDoubleOrNull()
                            ?: targetDuration
                    }
                    // This branch must follow the specific tag branches because when takes the
                    // first match.
                    line.startsWith("#") -> Unit // other tags: ignore
                    else -> {
                        val url = resolve(baseUrl, line)
                        if (isMaster) {
                            variants.add(Pair(if (pendingBandwidth < 0) 0 else pendingBandwidth, url))
                            pendingBandwidth = -1
                        } else {
                            // With no MEDIA-SEQUENCE tag, this yields -1, and the increment makes
                            // the first segment 0.
                            if (nextSequence < 0) nextSequence = mediaSeq - 1
                            nextSequence++
                            val sequence = nextSequence
                            segments.add(
                                HlsSegment(
                                    sequence = sequence,
                                    url = url,
                                    durationSec = if (pendingDuration < 0) targetDuration else pendingDuration,
                                    key = currentKeyUri?.let {
                                        // IV per segment: explicit one, or the segment's
                                        // media-sequence number.
                                        HlsKey(it, currentIv ?: sequenceIv(sequence))
                                    }
                                )
                            )
                            // The reset stops a segment without its own EXTINF from inheriting the
                            // previous duration.
                            pendingDuration = -1.0
                        }
                    }
                }
            }

            // Because the check runs after the loop, an unsupported key anywhere rejects the
            // playlist, even if a later tag resets to NONE.
            if (unsupported) throw EncryptedStreamException()

            return HlsPlaylist(isMaster, variants, targetDuration, mediaSeq, segments,
                mapUrl, encrypted, endList)
        }

        /** Absolute URL as-is; absolute path on the same host; otherwise relative. */
        fun resolve(baseUrl: String, ref: String): String = try {
            URI(baseUrl).resolve(ref.replace(" ", "%20")).toString()
        } catch (e: Exception) {
            // A malformed base or reference returns the reference unchanged.
            ref
        }

        private fun parseIv(attr: String): ByteArray {
            // Left-padding to 32 hex digits means "0x1" yields 15 zero bytes followed by 1.
            val hex = attr.removePrefix("0x").removePrefix("0X").padStart(32, '0')
            return ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }

        fun sequenceIv(sequence: Long): ByteArray {
            val iv = ByteArray(16)
            for (i in 0 until 8) {
                // The sequence fills the last 8 bytes big-endian. For example, 0x0102 gives
                // iv[14]=1 and iv[15]=2, with the rest zero.
                iv[15 - i] = ((sequence shr (i * 8)) and 0xff).toByte()
            }
            return iv
        }

        /** Reads `NAME="value"` or `NAME=bare` out of a tag line. */
        private fun attribute(line: String, name: String): String? {
            // The name must start an attribute, so BANDWIDTH does not match AVERAGE-BANDWIDTH.
            val idx = Regex("(?<![A-Z0-9-])$name=").find(line)?.range?.first ?: return null
            // idx is the match start, so skipping the name plus '=' lands on the value.
            val rest = line.substring(idx + name.length + 1)
            // A quoted value runs to the closing quote, so it may contain commas. A bare value
            // stops at the next comma.
            return if (rest.startsWith("\"")) rest.substring(1).substringBefore('"')
            else rest.substringBefore(',')
        }
    }
}
