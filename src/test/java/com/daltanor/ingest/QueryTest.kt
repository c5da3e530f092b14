/*
 * Exercises the module's query entry point over a real catalog built by three syncs against a
 * MockWebServer. Each query name with its parameters returns a JSON string, which the helpers
 * parse into arrays or objects and reduce to one field per row. The expected counts, names and
 * orders follow from the fixture playlists and guide. The run ids 1 to 3 follow from the order in
 * which catalog() syncs.
 */
package com.daltanor.ingest

import com.daltanor.JsPromise
import com.facebook.react.bridge.JavaOnlyMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Provider 1: PLAYLIST_1 and GUIDE; provider 2: PLAYLIST_2. */
class QueryTest : IngestFixture() {
    /**
     * Each call enqueues one reply and waits for the sync to resolve, so the syncs run one after
     * another.
     */
    private fun sync(kind: String, providerId: Double, body: String) {
        server.enqueue(MockResponse().setBody(body))
        val cfg = JavaOnlyMap.of("providerId", providerId, "providerName", "P$providerId", "url", server.url("/$kind").toString())
        val p = JsPromise()
        if (kind == "epg") ingest.syncEpg(cfg, p) else ingest.syncPlaylist(cfg, p)
        assertTrue(p.await().resolved)
    }

    private fun catalog() {
        sync("playlist", 1.0, PLAYLIST_1); sync("epg", 1.0, GUIDE); sync("playlist", 2.0, PLAYLIST_2)
    }

    /**
     * Params alternate key and value; with none, null is passed as the map. A rejected query fails
     * the test with its code and message.
     */
    private fun q(name: String, vararg params: Any?): String {
        val p = JsPromise()
        ingest.query(name, if (params.isEmpty()) null else JavaOnlyMap.of(*params), p)
        return p.await().value as? String ?: error("${p.code}: ${p.message}")
    }
    private fun arr(name: String, vararg params: Any?) = JSONArray(q(name, *params))
    private fun obj(name: String, vararg params: Any?) = JSONObject(q(name, *params))
    /**
     * get().toString() turns numbers and JSON null into strings, which is why a missing tvgId
     * reads as null.
     */
    private fun JSONArray.strings(key: String) = (0 until length()).map { getJSONObject(it).get(key).toString() }
    private fun idOf(name: String) = arr("searchStreams", "query", name).getJSONObject(0).getLong("id")

    @Test
    fun streamAndCategoryQueries() {
        catalog()
        assertEquals(8, arr("listStreams", "streamType", "live").length())
        assertEquals(listOf("Globo HD", "Rádio Um", "SBT"), arr("listStreams", "streamType", "live", "providerId", 1.0).strings("name"))
        assertEquals(listOf("Band", "Band 2", "Globo FHD", "Record"), arr("listStreams", "categoryName", "Abertos").strings("name"))
        val sbt = idOf("SBT")
        // categoryKey matches the lowercased category, and excludeId removes SBT from that
        // category's two channels.
        assertEquals(listOf("Globo HD"), arr("listStreams", "categoryKey", "abertos, nacionais", "excludeId", sbt.toDouble()).strings("name"))
        // A limit of 0 still yields one row.
        assertEquals(1, arr("listStreams", "limit", 0.0).length())
        // With offset 1 and limit 1, the single row returned is Band 2, the second live name
        // across both providers.
        assertEquals(listOf("Band 2"), arr("listStreams", "streamType", "live", "limit", 1.0, "offset", 1.0).strings("name"))
        assertEquals(16, arr("listStreams", "limit", 1000.0).length())
        assertEquals(8, obj("countStreams", "streamType", "live").getInt("count"))
        assertEquals(2, obj("countStreams", "streamType", "live", "categoryName", "Rádios").getInt("count"))
        assertEquals(listOf("Band", "Band 2"), arr("searchStreams", "query", "band").strings("name"))
        assertEquals(0, arr("searchStreams", "query", "band", "streamType", "movie").length())
        // Both sides are sorted, so row order is not checked.
        assertEquals(listOf("1:Abertos, Nacionais:2", "2:Abertos:4", "1:Rádios:1", "2:Rádios:1").sorted(),
            arr("listLiveCategories").let { a -> (0 until a.length()).map { a.getJSONObject(it).run { "${getLong("providerId")}:${getString("categoryName")}:${getLong("channelCount")}" } } }.sorted())
        assertEquals(listOf("2", "4"), arr("listCategoryCounts", "streamType", "series").strings("count"))
        assertEquals(listOf("Globo HD", "Rádio Um", "SBT"), arr("listLiveChannels", "providerId", 1.0).strings("name"))
        // A categoryName of x does not empty the result when categoryKey is also given.
        assertEquals(listOf("Globo HD", "SBT"), arr("listLiveChannels", "providerId", 1.0, "categoryKey", "abertos, nacionais", "categoryName", "x").strings("name"))
        val identifiers = arr("listLiveIdentifiers", "providerId", 1.0)
        assertEquals(listOf("globo.br", "sbt.br", "null"), identifiers.strings("tvgId"))
        // The 16 items split as 8 live, 2 movies and 6 series, over 10 categories. Provider 2
        // alone has 9, so provider 1 has 7.
        assertEquals(listOf(16, 8, 2, 6, 10), obj("catalogSummary").let { o -> listOf("totalItems", "live", "movies", "series", "categories").map { o.getInt(it) } })
        assertEquals(9, obj("catalogSummary", "providerId", 2.0).getInt("totalItems"))
    }

    @Test
    fun seriesKeyAndRunQueries() {
        catalog()
        val groups = arr("listSeriesGroups")
        // Group keys take the form providerId:lowercased title, so each provider's Dark counts
        // only its own two episodes.
        assertEquals(mapOf("1:dark" to 2L, "2:dark" to 2L, "1:novela" to 1L, "2:novela" to 1L),
            (0 until groups.length()).associate { groups.getJSONObject(it).run { getString("gk") to getLong("episodeCount") } })
        assertEquals(4, obj("countSeriesGroups").getInt("count"))
        assertEquals(2, obj("countSeriesGroups", "categoryName", "Séries").getInt("count"))
        assertEquals(listOf("2", "2"), arr("listSeriesCategoryCounts").strings("count"))
        // The S01E01 and 1x02 markers land in the same group.
        assertEquals(listOf("Dark 1x02", "Dark S01E01"), arr("listSeriesEpisodes", "groupKey", "1:dark").strings("name").sorted())
        // Nested values as the bridge's ReadableNativeMap.toHashMap gives them: plain lists and maps.
        val items = listOf(mapOf("streamType" to "live", "group" to "Abertos", "name" to "Record", "url" to "http://h/live/u/p/103.ts"),
            mapOf("streamType" to "live", "group" to "Rádios", "name" to "Rádio Um", "url" to "http://h/radio/play?id=5"))
        val stored = arr("listStreams", "streamType", "live", "providerId", 2.0).let { a ->
            (0 until a.length()).associate { a.getJSONObject(it).getString("name") to a.getJSONObject(it).getString("streamKey") } }
        // Keys computed from bare items match the streamKey stored for the same streams of
        // provider 2.
        assertEquals(listOf(stored["Record"], stored["Rádio Um"]), JSONArray(q("computeKeys", "items", items)).let { a -> (0 until a.length()).map { a.getString(it) } })
        val runs = arr("diagnoseKeys")
        // The newest run comes first: provider 2's playlist is run 3.
        assertEquals(listOf("3", "2", "1"), runs.strings("runId"))
        assertEquals(listOf("activated", "activated", "activated"), runs.strings("state"))
        // An unknown query name and countStreams without its streamType both settle as
        // query_failed.
        assertTrue(ingestFails("nope") && ingestFails("countStreams"))
    }

    private fun ingestFails(name: String) = JsPromise().also { ingest.query(name, JavaOnlyMap(), it) }.await().code == "query_failed"

    @Test
    fun guideQueries() {
        catalog()
        val globo = idOf("Globo HD").toDouble(); val dark = idOf("Dark S01E01").toDouble()
        assertEquals("globo.br", obj("epgResolve", "providerId", 1.0, "streamId", globo).getString("channelId"))
        // A stream with no guide mapping resolves to the JSON text null, not a rejection.
        assertEquals("null", q("epgResolve", "providerId", 1.0, "streamId", dark))
        val nowNext = obj("epgNowNext", "providerId", 1.0, "streamId", globo)
        assertEquals("Jornal", nowNext.getJSONObject("now").getString("title"))
        assertEquals("Novela", nowNext.getJSONObject("next").getString("title"))
        val now = System.currentTimeMillis() / 1000
        // Moving now 5400 s (90 minutes) ahead makes Novela current for Globo; the unmapped Dark
        // has a null now.
        val batch = obj("epgNowNextBatch", "providerId", 1.0, "streamIds", listOf(globo, dark), "nowEpoch", (now + 5400).toDouble())
        assertEquals("Novela", batch.getJSONObject(globo.toLong().toString()).getJSONObject("now").getString("title"))
        assertTrue(batch.getJSONObject(dark.toLong().toString()).isNull("now"))
        // The window spans two hours on either side of the clock.
        val window = arrayOf("fromEpoch", (now - 7200).toDouble(), "toEpoch", (now + 7200).toDouble())
        assertEquals(listOf("Jornal", "Novela"), arr("epgGuide", "providerId", 1.0, "streamId", globo, *window).strings("title"))
        assertEquals(listOf("Música"), arr("epgSearch", "providerId", 1.0, "query", "mús", *window).strings("title"))
        // A one-letter query padded with spaces finds nothing.
        assertEquals(0, arr("epgSearch", "providerId", 1.0, "query", " j ", *window).length())
        val diag = obj("epgDiagnostic", "providerId", 1.0)
        // The mapped count of 3 is byTvgId 2 plus byName 1, out of 4 guide channels.
        assertEquals(listOf(4, 4, 3, 2, 1, 1), listOf("channels", "programmes", "mapped", "byTvgId", "byName", "ambiguous").map { diag.getInt(it) })
        assertEquals("activated", diag.getString("lastRunState"))
        // Provider 2 never synced a guide: zero counts, no error.
        assertEquals(listOf(0, 0), obj("epgDiagnostic", "providerId", 2.0).let { o -> listOf(o.getInt("programmes"), o.getInt("lastActivatedAt")) })
    }
}
