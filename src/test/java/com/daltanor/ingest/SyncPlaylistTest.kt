/*
 * Tests the playlist sync end to end against a mock HTTP server. PLAYLIST_1 fills an empty
 * catalog. Two unchanged downloads follow: one answered by a 304 and one with identical bytes.
 * PLAYLIST_2 then exercises inserts, updates, removals and duplicate keys, while stream ids
 * survive renames. The second test checks that refused, failed or overlapping syncs leave the
 * stored catalog as it was. The tests share state across steps, because each sync compares against
 * what the previous one stored.
 */
package com.daltanor.ingest

import android.database.DatabaseUtils
import com.daltanor.JsPromise
import com.facebook.react.bridge.JavaOnlyMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The film and episodes that both playlists hold unchanged. */
const val VOD_ITEMS = """#EXTINF:-1 group-title="Filmes",Matrix (1999)
http://h/u/p/201
#EXTINF:-1 group-title="Séries",Dark S01E01
http://h/series/u/p/301.mkv
#EXTINF:-1 group-title="Séries",Dark 1x02
http://h/series/u/p/302.mkv
#EXTINF:-1,Novela Temporada 2 Episódio 3
http://h/vod/novela-2-3.mp4
"""

/**
 * Holds seven items. The three live ones are Globo HD, SBT and Rádio Um. Matrix is the only film.
 * Both Dark entries and the Novela episode count as series. The x-tvg-url header becomes epgUrl.
 * The comma inside the quoted group-title does not end the attribute.
 */
const val PLAYLIST_1 = """#EXTM3U x-tvg-url="http://guia.example/epg.xml"
#EXTINF:-1 tvg-id="globo.br" tvg-logo="http://l/g.png" group-title="Abertos, Nacionais",Globo HD
http://h/live/u/p/101.ts
#EXTINF:-1 tvg-id="sbt.br" group-title="Abertos, Nacionais",SBT
http://h/live/u/p/102.ts
#EXTINF:-1 group-title="Rádios",Rádio Um
http://h/radio/play?id=5&token=abc
""" + VOD_ITEMS

/** PLAYLIST_1 changed: 101 renamed and regrouped, 102 gone, the radio's token renewed, 103 and 104 new. */
const val PLAYLIST_2 = """#EXTM3U
#EXTINF:-1 tvg-id="globo.br" group-title="Abertos",Globo FHD
http://h/live/u/p/101.ts
#EXTINF:-1 group-title="Rádios",Rádio Um
http://h/radio/play?token=xyz&id=5
""" + VOD_ITEMS + """#EXTINF:-1 group-title="Abertos",Record
http://h/live/u/p/103.ts
#EXTINF:-1 group-title="Abertos",Band
http://h/live/u/p/104.ts
#EXTINF:-1 group-title="Abertos",Band
http://h/live/u/p/104.ts
#EXTINF:-1 group-title="Abertos",Band 2
http://h/live/u2/p2/104.ts
"""

/**
 * Produces raw gzip bytes. The response sets no Content-Encoding header, so the sync has to
 * recognise the compressed body itself.
 */
fun gzip(text: String): Buffer =
    Buffer().also { b -> GZIPOutputStream(b.outputStream()).use { it.write(text.toByteArray()) } }

class SyncPlaylistTest : IngestFixture() {
    private fun sync(url: String = server.url("/list.m3u").toString()) =
        JsPromise().also { ingest.syncPlaylist(JavaOnlyMap.of("providerId", 1.0, "providerName", "Prov", "url", url), it) }.await()

    private fun count(sql: String, vararg args: String) = DatabaseUtils.longForQuery(db, sql, args)
    /**
     * longForQuery throws when the name is missing, so idOf also asserts that the stream exists.
     */
    private fun idOf(name: String) = count("SELECT id FROM streams WHERE name=?", name)

    @Test
    fun syncsAPlaylistThenKeepsUpdatesAndRemovesByKey() {
        val body = gzip(PLAYLIST_1)
        // clone() is needed because MockWebServer drains the Buffer it sends, and the same bytes
        // are served again later.
        server.enqueue(MockResponse().setBody(body.clone()).setHeader("ETag", "\"v1\"").setHeader("Last-Modified", "Sat, 12 Dec 2026 10:00:00 GMT"))
        val first = sync().map()
        assertEquals(false, first.getBoolean("unchanged"))
        assertEquals(listOf(7.0, 3.0, 1.0, 3.0, 7.0), listOf("items", "live", "movies", "series", "inserted").map { first.getDouble(it) })
        assertEquals("http://guia.example/epg.xml", first.getString("epgUrl"))
        // "S01E01" and "1x02" must both collapse to one series key.
        assertEquals(1L, count("SELECT COUNT(DISTINCT series_group_key) FROM streams WHERE name LIKE 'Dark%'"))
        assertEquals("1:dark", DatabaseUtils.stringForQuery(db, "SELECT series_group_key FROM streams WHERE name='Dark 1x02'", null))
        // The Novela entry has no group-title, so it lands in the "Sem categoria" category.
        assertEquals(1L, count("SELECT COUNT(*) FROM categories WHERE name='Sem categoria'"))
        assertEquals(1L, count("SELECT COUNT(*) FROM categories WHERE name='Abertos, Nacionais'"))
        assertTrue(host.payloads("ingest:progress").map { it.getString("phase") }.containsAll(listOf("download", "parse", "activate", "cleanup")))
        val globo = idOf("Globo HD"); val radio = idOf("Rádio Um")

        // The stored validators go back; a 304 keeps the catalog.
        server.enqueue(MockResponse().setResponseCode(304))
        assertEquals(true, sync().map().getBoolean("unchanged"))
        server.takeRequest()
        val conditional = server.takeRequest()
        assertEquals("\"v1\"", conditional.getHeader("If-None-Match"))
        assertEquals("Sat, 12 Dec 2026 10:00:00 GMT", conditional.getHeader("If-Modified-Since"))
        // The same bytes without validators: unchanged by content hash.
        server.enqueue(MockResponse().setBody(body.clone()))
        assertEquals(true, sync().map().getBoolean("unchanged"))
        assertEquals(7L, count("SELECT COUNT(*) FROM streams"))

        server.enqueue(MockResponse().setBody(PLAYLIST_2))
        val second = sync().map()
        // Record, Band and "Band 2" are inserted. Globo, renamed and regrouped, and the radio,
        // with its renewed token, are updated. SBT is removed. The repeated Band line counts as
        // one collision.
        assertEquals(listOf(3.0, 2.0, 1.0, 1.0), listOf("inserted", "updated", "removed", "collisions").map { second.getDouble(it) })
        // PLAYLIST_2 has no x-tvg-url, so epgUrl is present but null rather than left absent.
        assertTrue(second.hasKey("epgUrl") && second.isNull("epgUrl"))
        // Globo and the radio keep their row ids. For the radio this holds even though the token
        // changed and the query parameters were reordered.
        assertEquals(globo, idOf("Globo FHD"))
        assertEquals(radio, idOf("Rádio Um"))
        assertEquals(0L, count("SELECT COUNT(*) FROM streams WHERE name='SBT'"))
        // The duplicate Band line adds no row. "Band 2" differs only in its user and password
        // path, and it still adds its own row.
        assertEquals(2L, count("SELECT COUNT(*) FROM streams WHERE name LIKE 'Band%'"))
        assertEquals(1, ingest.constants["keyVersion"])
    }

    @Test
    fun refusalsAndFailuresLeaveTheCatalog() {
        // A blank url is refused before any run is recorded, so sync_runs stays empty.
        assertEquals("invalid_config", sync(" ").code)
        assertEquals(0L, count("SELECT COUNT(*) FROM sync_runs"))

        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("sync_failed", sync().code)
        // A failed download is still recorded, as the newest run with state "failed".
        assertEquals("failed", DatabaseUtils.stringForQuery(db, "SELECT state FROM sync_runs ORDER BY run_id DESC LIMIT 1", null))
        server.enqueue(MockResponse().setBody("<html>login</html>"))
        assertEquals("sync_failed", sync().code)

        server.enqueue(MockResponse().setBody(PLAYLIST_1))
        assertTrue(sync().resolved)
        // A header with no entries fails the sync, and the seven streams from the previous sync
        // remain.
        server.enqueue(MockResponse().setBody("#EXTM3U\n"))
        assertEquals("sync_failed", sync().code)
        assertEquals(7L, count("SELECT COUNT(*) FROM streams"))

        // The throttling delivers 64 bytes every 50 ms, which keeps this sync running long enough
        // for the next call to overlap it.
        server.enqueue(MockResponse().setBody(PLAYLIST_2).throttleBody(64, 50, TimeUnit.MILLISECONDS))
        val running = JsPromise()
        ingest.syncPlaylist(JavaOnlyMap.of("providerId", 1.0, "url", server.url("/slow").toString()), running)
        // The overlapping call is rejected with already_running. No response is queued for it.
        assertEquals("already_running", sync().code)
        assertTrue(running.await().resolved)
    }
}
