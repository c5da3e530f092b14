package com.daltanor.ingest

import java.net.URI
import java.security.MessageDigest

/**
 * Identity key policy; [VERSION] identifies the key scheme implemented here.
 */
object KeyPolicy {
    const val VERSION = 1

    // --- xtream branch (row id present) -------------------------------------
    fun xtreamKey(type: String, streamId: Long): String = "xtream:$type:$streamId"

    // --- m3u branch ----------------------------------------------------------
    /**
     * - Stable-id layout found in the URL -> `"{type}:{stableId}"` (provider ids
     *   survive group/name/query drift).
     * - Otherwise -> `"{type}:{sha1(...)[:24]}"` over
     *   `"{type}|normGroup|normTvgId|normName|canonUrl"`.
     */
    fun m3uKey(type: String, group: String, tvgId: String?, name: String, url: String): String {
        val stableId = stableIdFromUrl(url)
        if (stableId != null) return "$type:$stableId"
        val normGroup = normalizeGroup(group)
        val normTvgId = (tvgId ?: "").trim().lowercase()
        val normName = normalizeName(name)
        val canon = canonicalUrl(url)
        val core = sha1Hex("$type|$normGroup|$normTvgId|$normName|$canon")
        return "$type:${core.substring(0, 24)}"
    }

    /** `":{sha1(url)[:8]}"` -- appended after collision disambiguation. */
    fun collisionSuffix(url: String): String = ":" + sha1Hex(url).substring(0, 8)

    /**
     * Stable-id layouts recognized by the m3u branch (only the URL path matters, so
     * userinfo, scheme and port never do):
     * - `/{prefix}/{user}/{pass}/{id}[.{ext}]` with prefix in [STABLE_PREFIXES]
     * - `/{user}/{pass}/{id}[.{ext}]`
     *
     * The id must be digits; the optional ext is 1 to 6 ASCII letters or digits.
     */
    fun stableIdFromUrl(url: String): String? {
        val path = TextScan.urlPath(url) ?: return null
        if (path.isEmpty() || path[0] != '/') return null
        val segments = path.substring(1).split('/')
        val seg: List<String> = when {
            segments.size == 4 && segments[0] in STABLE_PREFIXES -> segments.subList(1, 4)
            segments.size == 3 -> segments
            else -> return null
        }
        if (seg[0].isEmpty() || seg[1].isEmpty()) return null
        val third = seg[2]
        var i = 0
        while (i < third.length && TextScan.isDigit(third[i])) i++
        if (i == 0) return null
        if (i == third.length) return third
        if (third[i] != '.') return null
        val extLen = third.length - i - 1
        if (extLen !in 1..6) return null
        for (j in i + 1 until third.length) {
            val c = third[j]
            if (c !in 'a'..'z' && c !in 'A'..'Z' && c !in '0'..'9') return null
        }
        return third.substring(0, i)
    }

    private val STABLE_PREFIXES = setOf("live", "movie", "movies", "series", "")

    // --- canonical URL ----------------------------------------------------------
    /**
     * `scheme://host:port` + raw path + raw query *minus* volatile parameters
     * ([VOLATILE_PARAMS]). Fragment and userinfo dropped; scheme and host
     * lowercased. Remaining query params sorted by their exact string. An
     * unparsable URL is returned trimmed.
     */
    fun canonicalUrl(url: String): String {
        val u = runCatching { URI(url.trim()) }.getOrNull()
            ?: return url.trim()  // unparsable -- plain trim
        val scheme = (u.scheme ?: "").lowercase()
        val host = (u.host ?: "").lowercase()
        val port = if (u.port > 0) ":${u.port}" else ""
        val path = u.rawPath ?: ""
        val query = (u.rawQuery ?: "")
            .split('&')
            .filter { it.isNotEmpty() && !isVolatileParam(it.substringBefore('=')) }
            .sorted()
            .joinToString("&")
        val sb = StringBuilder()
        sb.append(scheme).append("://").append(host).append(port).append(path)
        if (query.isNotEmpty()) sb.append('?').append(query)
        return sb.toString()
    }

    private val VOLATILE_PARAMS = setOf(
        "token", "expires", "expire", "exp", "", "", "signature", "hash", "hmac", "",
        "timestamp", "session", "sessionid", "nonce", "_"
    )

    private fun isVolatileParam(name: String): Boolean = name.lowercase() in VOLATILE_PARAMS

    // --- normalization ----------------------------------------------------------
    fun normalizeName(name: String): String = TextScan.collapseSpaces(name.lowercase())
    fun normalizeGroup(group: String): String = TextScan.collapseSpaces(group.lowercase())

    /**
     * Fallback fingerprint: dual polynomial (h1 = h1*31+c; h2 = h2*1000003 xor c),
     * packed into one 64-bit value.
     */
    fun hash64(s: String): Long {
        var h1 = 0
        var h2 = 0x7F4A7C15
        for (c in s) {
            val code = c.code
            h1 = 31 * h1 + code
            h2 = h2 * 1_000_003 xor code
        }
        // h1 in the high 32 bits, h2 in the low 32 bits.
        return (h1.toLong() shl 32) or (h2.toLong() and 0xFFFFFFFFL)
    }

    fun sha1Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) sb.append(String.format("%02x", b))
        return sb.toString()
    }
}
