/*
 * Checks the playlist rules on fixed strings, with no module or database: M3U parsing,
 * classification, marker spans, stable keys and channel name normalisation, each compared to exact
 * results.
 */
package com.daltanor.ingest

import java.io.BufferedReader
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaylistRulesTest {
    private fun parse(text: String): Pair<List<M3uStreamParser.Item>, String?> {
        val parser = M3uStreamParser(BufferedReader(StringReader(text)))
        val items = ArrayList<M3uStreamParser.Item>()
        parser.forEach { items += it }
        return items to parser.epgUrl
    }

    @Test
    fun m3uParserPairsEntriesWithTheirUrls() {
        // A leading BOM and a second #EXTM3U are accepted. The orphan URL without #EXTINF makes no
        // item, and #EXTVLCOPT and blank lines before a URL are skipped.
        val (items, epg) = parse(
            "\uFEFF#EXTM3U url-tvg=\"ftp://x/a.xml\"\n#EXTM3U x-tvg-url=\"https://g/1.xml,https://g/2.xml\"\n" +
                "http://orphan/0.ts\n" +
                "#EXTINF:-1 tvg-name=\"Fallback\" group-title=\"A, B\",\n#EXTVLCOPT:http-user-agent=x\nhttp://h/1.ts\n" +
                "#EXTINF:-1 tvg-id=\" \",Nome\n\nhttp://h/2.ts\n",
        )
        // Only the first URL of the comma-separated x-tvg-url list is taken; the ftp url-tvg is
        // not.
        assertEquals("https://g/1.xml", epg)
        assertEquals(listOf("Fallback", "Nome"), items.map { it.name })
        assertEquals(listOf("A, B", "Sem categoria"), items.map { it.group })
        assertEquals(listOf("http://h/1.ts", "http://h/2.ts"), items.map { it.url })
        // A blank tvg-id becomes null. An empty title falls back to tvg-name, and a missing group
        // to Sem categoria.
        assertNull(items[1].tvgId)
    }

    @Test
    fun classifierTellsSeriesMoviesAndLive() {
        // An episode marker outweighs a /movie/ path, even when it is glued to the word before it.
        assertEquals("series", Classifier.detectStreamType("Show T2E10", "http://h/movie/1.mp4"))
        assertEquals("series", Classifier.detectStreamType("ShowT2E10", "http://h/1"))
        assertEquals("series", Classifier.detectStreamType("Qualquer", "http://h/series/1.mkv"))
        assertEquals("movie", Classifier.detectStreamType("Qualquer", "http://h/vod/1.mp4"))
        assertEquals("movie", Classifier.detectStreamType("Filme (2019)", "http://h/1"))
        // 1920x1080 fails NxM because its season has four digits, and 24h is no marker, so this
        // name stays live.
        assertEquals("live", Classifier.detectStreamType("Canal 1920x1080 24h", "http://h/1"))
        assertEquals("Dark", Classifier.seriesTitleOf("Dark S01E02"))
        assertEquals("The Office US", Classifier.seriesTitleOf("The Office  Season 1 Episode 3 US"))
        assertEquals("S01E02", Classifier.seriesTitleOf(" S01E02 "))
        assertEquals(Classifier.seriesGroupKey(4, "Lost 1x01"), Classifier.seriesGroupKey(4, "LOST 2X10"))
    }

    @Test
    fun textScanFindsMarkerSpans() {
        assertEquals(listOf(5, 11), TextScan.findLetterEpisode("Dark s01e02 x", 'S')?.toList())
        assertNull(TextScan.findLetterEpisode("ShowT2E10", 'T'))
        assertEquals(listOf(4, 9), TextScan.findLetterEpisode("ShowT2E10", 'T', false)?.toList())
        assertEquals(listOf(5, 9), TextScan.findNxM("Lost 1x02")?.toList())
        assertNull(TextScan.findNxM("Lost 100x02"))
        // Both pairs join across the - separator: the span runs from Temporada at 5 to the end of
        // 13 at 30.
        assertEquals(listOf(5, 30), TextScan.findWordEpisode("Show Temporada 2 - Episódio 13", "temporada", "episódio")?.toList())
        assertNull(TextScan.findWordEpisode("Temporadas", "temporada"))
        assertEquals(false, TextScan.containsYear("Canal 12019"))
        assertEquals("a b c", TextScan.collapseSpaces("  a \t b\n c "))
        val attrs = HashMap<String, String>()
        // The leading -1 has no = and is skipped.
        TextScan.parseAttributes("-1 TVG-ID=\"x y\" group-title=\"A, B\" bare=1", attrs)
        assertEquals(mapOf("tvg-id" to "x y", "group-title" to "A, B", "bare" to "1"), attrs)
    }

    @Test
    fun keyPolicyKeepsKeysAcrossVolatileDrift() {
        assertEquals("live:123", KeyPolicy.m3uKey("live", "G", null, "N", "http://h:8080/live/user/pass/123.ts"))
        assertEquals("movie:77", KeyPolicy.m3uKey("movie", "G", null, "N", "http://h/user/pass/77"))
        assertEquals(null, KeyPolicy.stableIdFromUrl("http://h/user/pass/12.toolongext"))
        assertEquals(null, KeyPolicy.stableIdFromUrl("http://h/a/user/pass/12.ts"))
        // Scheme and host are lowercased, token, expires and the fragment are dropped, and the
        // remaining parameters are sorted.
        assertEquals("http://h/p?a=1&b=2", KeyPolicy.canonicalUrl("HTTP://H/p?b=2&token=9&a=1&expires=5#frag"))
        val key = KeyPolicy.m3uKey("live", "G", "T", "N", "http://h/p?id=1&token=a")
        // Group spacing and case, tvgId and name case, the token value and parameter order leave
        // the key unchanged; a different id changes it.
        assertEquals(key, KeyPolicy.m3uKey("live", " g ", "t", "n", "http://h/p?token=b&id=1"))
        assertNotEquals(key, KeyPolicy.m3uKey("live", "G", "T", "N", "http://h/p?id=2"))
        assertEquals(29, key.length)
        // The suffix is a colon plus the first 8 hex digits of the SHA-1.
        assertEquals(":" + KeyPolicy.sha1Hex("u").take(8), KeyPolicy.collisionSuffix("u"))
        assertEquals("a94a8fe5ccb19ba61c4c0873d391e987982fbbd3", KeyPolicy.sha1Hex("test"))
    }

    @Test
    fun channelNamesNormalize() {
        assertEquals("canal", ChannelNames.normalize("FR/EN Canal+ HD"))
        assertEquals("espn 2", ChannelNames.normalize("ESPN 2 FHD [H265]"))
        // Accents fold to ASCII and SHD stays, while HD, FHD, [H265], + and the FR/EN prefix are
        // removed.
        assertEquals("sao paulo shd", ChannelNames.normalize("São Paulo SHD"))
    }
}
