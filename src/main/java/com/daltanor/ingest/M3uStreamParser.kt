/*
 * Reads an M3U playlist one line at a time and turns each `#EXTINF` line, together with the next
 * line that is not blank and not a directive, into an Item handed to a callback. The `forEach`
 * method drives the loop. `parseExtInf` turns an `#EXTINF` line into a Pending that waits for its
 * URL line, and `extractEpgUrl` reads the `#EXTM3U` header into `epgUrl` once. The fields `epgUrl`
 * and `nsParse` are filled while `forEach` runs, so read them after it returns.
 */
package com.daltanor.ingest

import java.io.BufferedReader

/**
 * Streaming M3U parser. Reads one line at a time from the provided reader, so memory
 * stays constant regardless of playlist size.
 */
class M3uStreamParser(private val reader: BufferedReader) {

    /**
     * One playlist entry; `url` is the trimmed line that followed its `#EXTINF`, taken as is
     * without any scheme check.
     */
    data class Item(
        val name: String,
        val url: String,
        val group: String,
        val tvgId: String?,
        val tvgLogo: String?,
    )

    /**
     * Metadata from an `#EXTINF` line, held until the matching URL line arrives or another
     * `#EXTINF` replaces it.
     */
    private data class Pending(
        val name: String,
        val group: String,
        val tvgId: String?,
        val tvgLogo: String?,
    )

    /**
     * Set from the first `#EXTM3U` header that yields an http(s) URL; later headers are ignored
     * once it is non-null.
     */
    var epgUrl: String? = null
        private set

    /** Wall time spent in the `#EXTINF` attribute/metadata parse ([parseExtInf]) only. */
    var nsParse: Long = 0
        private set

    /**
     * Returns the number of items emitted. A URL line with no pending `#EXTINF` is dropped. A
     * second `#EXTINF` before a URL replaces the first. An `#EXTINF` without a colon clears
     * pending, so its URL is dropped. A trailing `#EXTINF` at end of input emits nothing.
     */
    fun forEach(onItem: (Item) -> Unit): Int {
        var pending: Pending? = null
        var count = 0
        var first = true
        while (true) {
            var raw = reader.readLine() ?: break
            if (first) {
                first = false
                // The byte-order mark is stripped only on the first line, so the `#EXTM3U` prefix
                // test can match.
                if (raw.isNotEmpty() && raw[0] == '\uFEFF') raw = raw.substring(1)
            }
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) continue

            if (trimmed.startsWith("#EXTINF", ignoreCase = true)) {
                val t0 = System.nanoTime()
                pending = parseExtInf(trimmed)
                nsParse += System.nanoTime() - t0
                continue
            }
            if (trimmed.startsWith("#EXTM3U", ignoreCase = true)) {
                if (epgUrl == null) epgUrl = extractEpgUrl(trimmed)
                continue
            }
            // Lines such as `#EXTGRP` are skipped without clearing pending, so directives between
            // `#EXTINF` and its URL keep the entry.
            if (trimmed.startsWith("#")) continue // other directive
            if (pending != null) {
                onItem(Item(pending.name, trimmed, pending.group, pending.tvgId, pending.tvgLogo))
                count += 1
                pending = null
            }
        }
        return count
    }

    private fun extractEpgUrl(header: String): String? {
        val attrs = HashMap<String, String>()
        TextScan.parseAttributes(header, attrs)
        // Accept the first http(s) URL among the url-tvg attribute variants.
        for (key in listOf("x-tvg-url", "url-tvg", "tvg-url")) {
            // Only the first comma-separated value of each key is tested. If that value is not
            // http(s), the next key is tried, not the next value.
            attrs[key]?.split(',')?.firstOrNull()?.trim()?.let {
                if (it.startsWith("http://", true) || it.startsWith("https://", true)) return it
            }
        }
        return null
    }

    private fun parseExtInf(line: String): Pending? {
        val colon = line.indexOf(':')
        if (colon < 0) return null
        val rest = line.substring(colon + 1)
        // Splitting at the last comma keeps commas inside quoted attributes in `attrPart`. For
        // example, `#EXTINF:-1 tvg-id="x",News` gives `attrPart` `-1 tvg-id="x"` and the name
        // `News`.
        val commaIdx = rest.lastIndexOf(',')
        val attrPart = if (commaIdx >= 0) rest.substring(0, commaIdx) else rest
        val nameFallback = if (commaIdx >= 0) rest.substring(commaIdx + 1).trim() else ""

        val attrs = HashMap<String, String>(8)
        TextScan.parseAttributes(attrPart, attrs)

        // The name comes from the text after the comma, then from `tvg-name`, then from the fixed
        // "Unnamed stream".
        val name = nameFallback.ifEmpty { attrs["tvg-name"] ?: "Unnamed stream" }
        // A missing or blank `group-title` gives the fixed default group, while blank `tvg-id` and
        // `tvg-logo` become null.
        val group = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: "Sem categoria"
        return Pending(
            name = name,
            group = group,
            tvgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
            tvgLogo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
        )
    }
}
