/*
 * Tests the EPG sync against a mock HTTP server. A playlist sync first fills the streams for
 * provider 1. Then syncEpg downloads an XMLTV guide whose times are set relative to the test's
 * start. The test checks the counters in the resolved map, the rows in epg_channel_map and the
 * programmes left in the database. Every request the sync makes needs a response queued on the
 * server first. The last three tests call EpgWantedSet, XmltvStreamParser and XmltvTime directly,
 * without the bridge.
 */
package com.daltanor.ingest

import android.database.DatabaseUtils
import com.daltanor.JsPromise
import com.facebook.react.bridge.JavaOnlyMap
import java.io.StringReader
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.xmlpull.v1.XmlPullParserException

/**
 * Formats in UTC, so the fixed " +0000" suffix that at appends always matches the digits before
 * it.
 */
private val XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)
/**
 * Captured once, in epoch seconds, so every programme time in GUIDE shares one reference point.
 * The window assertions rely on the sync's own clock being close to this value when it runs.
 */
private val NOW = System.currentTimeMillis() / 1000

/** XMLTV time `hours` from now. */
fun at(hours: Double): String = XMLTV.format(Instant.ofEpochSecond(NOW + (hours * 3600).toLong())) + " +0000"

/**
 * Builds one programme element. A null title leaves out the title element, and the parser counts
 * that as noTitle. An empty channel gives an empty channel attribute, which is counted as
 * noChannel.
 */
fun prog(channel: String, from: Double, to: Double, title: String?) =
    "<programme channel=\"$channel\" start=\"${at(from)}\" stop=\"${at(to)}\">" +
        (title?.let { "<title>$it</title>" } ?: "") + "<desc>d</desc></programme>"

/** Matches PLAYLIST_1's live streams: Globo HD (globo.br), SBT (sbt.br) and Rádio Um (no tvg-id). */
val GUIDE = """<?xml version="1.0" encoding="UTF-8"?>
<tv>
  <channel id="globo.br"><display-name>SBT</display-name><display-name>Globo</display-name></channel>
  <channel id="radio2"><display-name>RADIO UM</display-name></channel>
  <channel id="radio1"><display-name>Rádio Um HD</display-name></channel>
  <channel id="outro"><display-name>Outro</display-name></channel>
  ${prog("globo.br", -1.0, 1.0, "Jornal")}
  ${prog("globo.br", 1.0, 2.0, "Novela")}
  ${prog("globo.br", -10.0, -9.0, "Velho")}
  ${prog("sbt.br", 0.0, 1.0, "Programa")}
  ${prog("outro", 0.0, 1.0, "X")}
  ${prog("", 0.0, 1.0, "Y")}
  ${prog("globo.br", 2.0, 1.0, "Z")}
  ${prog("globo.br", 2.0, 3.0, null)}
  ${prog("radio1", 0.0, 1.0, "Música")}
</tv>"""

class SyncEpgTest : IngestFixture() {
    /**
     * The extra key/value pairs are spread after providerId and url, so a caller can add options
     * such as windowAheadHours. The helper blocks until the promise settles and returns it,
     * whether it resolved or rejected.
     */
    private fun syncEpg(vararg extra: Any?, providerId: Double = 1.0, path: String = "/epg.xml") = JsPromise().also {
        ingest.syncEpg(JavaOnlyMap.of("providerId", providerId, "url", server.url(path).toString(), *extra), it)
    }.await()

    /**
     * Asserts that the playlist sync resolved, so a later EPG failure cannot come from a missing
     * catalog.
     */
    private fun syncPlaylist(providerId: Double, body: String) {
        server.enqueue(MockResponse().setBody(body))
        val p = JsPromise()
        ingest.syncPlaylist(JavaOnlyMap.of("providerId", providerId, "url", server.url("/list").toString()), p)
        assertTrue(p.await().resolved)
    }

    /**
     * Returns "channelId:matchKind:ambiguous" for the stream with that name. stringForQuery throws
     * when no row matches, so an unmapped stream fails the test.
     */
    private fun mapped(stream: String) = DatabaseUtils.stringForQuery(db,
        "SELECT xmltv_channel_id || ':' || match_kind || ':' || ambiguous FROM epg_channel_map m JOIN streams s ON s.id=m.stream_id WHERE s.name=?",
        arrayOf(stream))

    @Test
    fun matchesTheGuideToLiveStreamsAndKeepsTheWindow() {
        // The guide is only matched against streams that already exist, so the playlist must be
        // synced first.
        syncPlaylist(1.0, PLAYLIST_1)
        server.enqueue(MockResponse().setBody(GUIDE).setHeader("ETag", "\"g1\""))
        val s = syncEpg().map()
        // 4 channel elements and 9 programmes are seen. Only Jornal, Novela, Programa and Música
        // are kept.
        assertEquals(listOf(4.0, 4.0, 9.0, 4.0), listOf("channelsSeen", "channelsKept", "programmesSeen", "programmesKept").map { s.getDouble(it) })
        val discarded = s.getMap("discarded")!!
        // One programme fails each rule. "Y" has no channel, "X" is on "outro", "Z" stops before
        // it starts, "Velho" ended 9 hours ago, and the 2–3 h entry has no title.
        assertEquals(listOf(1.0, 1.0, 1.0, 1.0, 1.0),
            listOf("noChannel", "unknownChannel", "badTime", "outsideWindow", "noTitle").map { discarded.getDouble(it) })
        val matched = s.getMap("matched")!!
        // Globo HD and SBT match by tvg-id. Rádio Um matches by name, but two guide channels
        // ("RADIO UM" and "Rádio Um HD") fit it, so the match is counted as ambiguous. That makes
        // 3 streams mapped.
        assertEquals(listOf(2.0, 1.0, 1.0, 3.0), listOf("byTvgId", "byName", "ambiguous", "mapped").map { matched.getDouble(it) })
        assertTrue(s.hasKey("msParseCpu"))
        assertEquals("globo.br:tvg-id:0", mapped("Globo HD"))
        assertEquals("sbt.br:tvg-id:0", mapped("SBT"))
        assertEquals("radio1:name:1", mapped("Rádio Um"))
        // globo.br lists "SBT" before "Globo", and the first display-name is the one stored.
        assertEquals("SBT", DatabaseUtils.stringForQuery(db, "SELECT display_name FROM epg_channels WHERE channel_id='globo.br'", null))
        assertTrue(host.payloads("ingest:progress").any { it.getString("phase") == "epg-activate" })

        // The second sync gets a 304 and reports unchanged with runId 0.
        server.enqueue(MockResponse().setResponseCode(304))
        val again = syncEpg().map()
        assertEquals(true, again.getBoolean("unchanged"))
        assertEquals(0.0, again.getDouble("runId"), 0.0)
        // The requests are taken in order: the playlist request, the first guide request, then the
        // conditional one. Only the third carries If-None-Match with the ETag from the first guide
        // response.
        assertEquals("\"g1\"", server.run { takeRequest(); takeRequest(); takeRequest() }.getHeader("If-None-Match"))
        // The 304 must leave the four programmes from the first sync in place.
        assertEquals(4L, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_programmes", null))
    }

    @Test
    fun refusalsAndEmptyGuides() {
        // A missing providerId and an empty url are both refused as invalid_config.
        assertEquals("invalid_config", JsPromise().also { ingest.syncEpg(JavaOnlyMap.of("url", "http://x"), it) }.await().code)
        assertEquals("invalid_config", JsPromise().also { ingest.syncEpg(JavaOnlyMap.of("providerId", 1.0, "url", ""), it) }.await().code)
        server.enqueue(MockResponse().setBody(GUIDE))
        // Provider 9 has no synced streams, so the sync fails even though a valid guide is queued.
        assertEquals("sync_failed", syncEpg(providerId = 9.0).code)

        syncPlaylist(1.0, PLAYLIST_1)
        server.enqueue(MockResponse().setBody(GUIDE))
        assertTrue(syncEpg().resolved)
        // The only programme starts 30 hours ahead. With windowAheadHours 24 it falls outside the
        // window and nothing is kept.
        val empty = "<tv>${prog("globo.br", 30.0, 31.0, "Longe")}</tv>"
        server.enqueue(MockResponse().setBody(empty))
        // An empty result is refused as empty_guide, and the programmes already stored stay as
        // they were.
        assertEquals("empty_guide", syncEpg("windowAheadHours", 24.0).code)
        assertEquals(4L, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_programmes", null))
        server.enqueue(MockResponse().setBody(empty))
        // With allowEmptyGuide the same guide resolves, reporting programmesKept 0.
        assertEquals(0.0, syncEpg("windowAheadHours", 24.0, "allowEmptyGuide", true).map().getDouble("programmesKept"), 0.0)

        // A document whose root is not <tv>, a guide cut off halfway and an HTTP 404 each reject
        // with sync_failed.
        server.enqueue(MockResponse().setBody("<rss><channel id=\"globo.br\"/></rss>"))
        assertEquals("sync_failed", syncEpg().code)
        server.enqueue(MockResponse().setBody(GUIDE.substring(0, GUIDE.length / 2)))
        assertEquals("sync_failed", syncEpg().code)
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("sync_failed", syncEpg().code)
    }

    @Test
    fun wantedSetMatchesTvgIdThenName() {
        syncPlaylist(1.0, PLAYLIST_1)
        val wanted = EpgWantedSet.build(db, 1)
        // The tvg-id match ignores letter case and the surrounding spaces.
        assertEquals(EpgWantedSet.MatchKind.TVG_ID, wanted.match(" GLOBO.BR ", "Qualquer"))
        // The name match still finds "Rádio Um" inside "FR/EN Rádio Um FHD", despite the extra
        // prefix and suffix.
        assertEquals(EpgWantedSet.MatchKind.NAME, wanted.match("x", "FR/EN Rádio Um FHD"))
        assertNull(wanted.match("x", "Rádio Dois"))
        // Provider 2 has no streams, so its wanted set is empty.
        assertTrue(EpgWantedSet.build(db, 2).isEmpty)
    }

    @Test
    fun xmltvParserChecksRootTruncationAndCounts() {
        val seen = ArrayList<String>()
        val sink = object : XmltvStreamParser.Sink {
            override fun onChannel(id: String, displayName: String) { seen += "$id=$displayName" }
            // Refusing "outro" here is what produces the single unwanted count.
            override fun wantProgramme(channelId: String, startEpoch: Long, endEpoch: Long) = channelId != "outro"
            override fun onProgramme(channelId: String, startEpoch: Long, endEpoch: Long, title: String, description: String?) {
                seen += title
            }
        }
        val parser = XmltvStreamParser(StringReader(GUIDE))
        parser.parse(sink)
        // The parser reports only the first display-name of a channel.
        assertEquals("globo.br=SBT", seen.first())
        val c = parser.counters
        assertEquals(listOf(4L, 9L, 1L, 1L, 1L, 1L), listOf(c.channelsSeen, c.programmesSeen, c.unwanted, c.noChannel, c.noTitle, c.badTime))
        // The first four entries are the channel callbacks. The parser applies no time window, so
        // "Velho" is delivered. The sbt.br programme is delivered even though no channel element
        // declares sbt.br.
        assertEquals(listOf("Jornal", "Novela", "Velho", "Programa", "Música"), seen.drop(4))
        // A wrong root, a channel cut off mid-element and an unclosed programme each throw
        // XmlPullParserException.
        for (bad in listOf("<rss/>", "<tv><channel id=\"a\"><display-name>A", "<tv><programme channel=\"a\">"))
            assertTrue(runCatching { XmltvStreamParser(StringReader(bad)).parse(sink) }.exceptionOrNull() is XmlPullParserException)
    }

    @Test
    fun xmltvTimeAppliesOffsets() {
        // Midnight UTC on 1 Jan 2024 is 1704067200. At +0100 that moment comes an hour earlier:
        // 1704067200 − 3600 = 1704063600. At −0230 it comes 9000 s later: 1704076200.
        assertEquals(1704063600L, XmltvTime.parse("20240101000000 +0100"))
        assertEquals(1704076200L, XmltvTime.parse("20240101000000 -0230"))
        // With no offset the time is read as UTC. 29 Feb 2024 is 59 days after 1 Jan: 1704067200 +
        // 59·86400 = 1709164800.
        assertEquals(1709164800L, XmltvTime.parse("20240229000000"))
        // Each of these returns null: 29 Feb in a non-leap year, hour 24 with minute 60, a
        // 13-digit timestamp, a two-digit offset, an offset without a sign, and trailing text.
        for (bad in listOf("20230229000000", "20240101246000", "2024010100000", "20240101000000 +01", "20240101000000 0100", "20240101000000 +0100Z"))
            assertNull(bad, XmltvTime.parse(bad))
    }
}
