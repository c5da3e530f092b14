/*
 * Runs cancellation and provider deletion against the module. A sync starts on a throttled
 * MockWebServer body, takeRequest confirms its request arrived, and then cancel, cancelRun or
 * deleteProvider acts while the body is still streaming. The checks cover the promise codes, the
 * run state in sync_runs, and that a provider's activated catalog outlives a cancel but not a
 * delete.
 */
package com.daltanor.ingest

import android.database.DatabaseUtils
import com.daltanor.JsPromise
import com.facebook.react.bridge.JavaOnlyMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CancelDeleteTest : IngestFixture() {
    /**
     * About 61 bytes per entry over 400 entries comes to roughly 24 KB, so at slow()'s 1024 bytes
     * per 100 ms the download takes about 2.4 s, long enough to cancel mid-body.
     */
    private val big = "#EXTM3U\n" + (1..400).joinToString("") { "#EXTINF:-1 group-title=\"G\",Canal $it\nhttp://h/live/u/p/$it.ts\n" }

    private fun slow(body: String) = MockResponse().setBody(body).throttleBody(1024, 100, TimeUnit.MILLISECONDS)

    /**
     * Enqueues the reply, then starts a playlist sync, or a guide sync when kind is epg, against
     * /<kind>. providerId is a Double because JS numbers arrive that way.
     */
    private fun start(kind: String, providerId: Double = 1.0, response: MockResponse? = null): JsPromise {
        response?.let { server.enqueue(it) }
        val p = JsPromise()
        val cfg = JavaOnlyMap.of("providerId", providerId, "providerName", "P", "url", server.url("/$kind").toString())
        if (kind == "epg") ingest.syncEpg(cfg, p) else ingest.syncPlaylist(cfg, p)
        return p
    }

    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()
    private fun count(sql: String) = DatabaseUtils.longForQuery(db, sql, null)

    @Test
    fun cancelStopsARunningSyncAndKeepsTheCatalog() {
        assertTrue(start("playlist", response = MockResponse().setBody(PLAYLIST_1)).await().resolved)
        assertTrue(start("epg", response = MockResponse().setBody(GUIDE)).await().resolved)
        // Drains the two recorded requests, so each later takeRequest waits for the new sync's
        // request.
        server.takeRequest(); server.takeRequest()

        val playlist = start("playlist", response = slow(big))
        server.takeRequest()
        assertEquals(true, call { ingest.cancel(JavaOnlyMap.of("providerId", 1.0, "kind", "playlist"), it) }.value)
        assertEquals("cancelled", playlist.await().code)
        assertEquals("cancelled", DatabaseUtils.stringForQuery(db, "SELECT state FROM sync_runs ORDER BY run_id DESC LIMIT 1", null))
        // PLAYLIST_1's seven streams remain after the cancelled run.
        assertEquals(7L, count("SELECT COUNT(*) FROM streams"))

        val epg = start("epg", response = slow(GUIDE))
        server.takeRequest()
        assertEquals(true, call { ingest.cancel(JavaOnlyMap.of("providerId", 1.0, "kind", "epg"), it) }.value)
        assertEquals("cancelled", epg.await().code)
        assertEquals(4L, count("SELECT COUNT(*) FROM epg_programmes"))

        val byRun = start("playlist", response = slow(big))
        server.takeRequest()
        // diagnoseKeys lists runs newest first, so index 0 is the sync just started.
        val runs = JSONArray(call { ingest.query("diagnoseKeys", null, it) }.value as String)
        assertEquals("running", runs.getJSONObject(0).getString("state"))
        assertEquals(true, call { ingest.cancelRun(runs.getJSONObject(0).getDouble("runId"), it) }.value)
        assertEquals("cancelled", byRun.await().code)
        // An unknown run id and a provider with nothing running both give false rather than a
        // rejection.
        assertEquals(false, call { ingest.cancelRun(999.0, it) }.value)
        assertEquals(false, call { ingest.cancel(JavaOnlyMap.of("providerId", 1.0, "kind", "playlist"), it) }.value)
    }

    @Test
    fun cancelRefusesABadRequest() {
        // A request with no providerId, one with an unknown kind and one with no kind each settle
        // with invalid_request.
        for (request in listOf(JavaOnlyMap.of("kind", "playlist"), JavaOnlyMap.of("providerId", 1.0, "kind", "vod"), JavaOnlyMap.of("providerId", 1.0)))
            assertEquals("invalid_request", call { ingest.cancel(request, it) }.code)
    }

    @Test
    fun deleteProviderCancelsItsSyncAndRemovesItsRows() {
        assertTrue(start("playlist", response = MockResponse().setBody(PLAYLIST_1)).await().resolved)
        assertTrue(start("epg", response = MockResponse().setBody(GUIDE)).await().resolved)
        assertTrue(start("playlist", providerId = 2.0, response = MockResponse().setBody(PLAYLIST_2)).await().resolved)
        server.takeRequest(); server.takeRequest(); server.takeRequest()

        val running = start("playlist", response = slow(big))
        server.takeRequest()
        assertEquals(true, call { ingest.deleteProvider(1.0, it) }.value)
        assertEquals("cancelled", running.await().code)
        for (table in listOf("streams", "categories", "source_meta", "providers_meta", "sync_runs", "epg_channels", "epg_programmes", "epg_channel_map"))
            // The table name is the failure message, so a leftover row names its table.
            assertEquals(table, 0L, count("SELECT COUNT(*) FROM $table WHERE provider_id=1"))
        // Provider 2's nine streams are untouched.
        assertEquals(9L, count("SELECT COUNT(*) FROM streams WHERE provider_id=2"))
    }
}
