/*
 * Answers named read-only queries against the catalog database and returns each result as JSON
 * text. A caller passes a query name and a JSON parameter object to run, which hands both to one
 * private handler. Stream-list handlers share one column list and one row-to-JSON mapper, and
 * categoryFilter adds an optional category clause. EPG handlers first map a provider's stream id
 * to an XMLTV channel through resolveChannel, then read programmes for that channel. No handler
 * writes, and none keeps state between calls apart from the database handle.
 */
package com.daltanor.ingest

import android.database.Cursor
import android.database.DatabaseUtils
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read-only queries over [CatalogDb], dispatched by name; every answer is a
 * JSON string. List queries are capped by a clamped limit.
 */
class QueryApi(private val db: CatalogDb) {

    /**
     * Unknown names throw IllegalArgumentException; a required parameter that is missing from p
     * makes the getString, getLong or getJSONArray call inside the handler throw JSONException, so
     * callers must handle both.
     */
    fun run(name: String, p: JSONObject): String = when (name) {
        "listStreams" -> listStreams(p)
        "countStreams" -> countStreams(p)
        "searchStreams" -> searchStreams(p)
        "listLiveCategories" -> listLiveCategories()
        "listCategoryCounts" -> listCategoryCounts(p)
        "listLiveChannels" -> listLiveChannels(p)
        "listSeriesGroups" -> listSeriesGroups(p)
        "countSeriesGroups" -> countSeriesGroups(p)
        "listSeriesCategoryCounts" -> listSeriesCategoryCounts()
        "listSeriesEpisodes" -> listSeriesEpisodes(p)
        "listLiveIdentifiers" -> listLiveIdentifiers(p)
        "catalogSummary" -> catalogSummary(p)
        "computeKeys" -> computeKeys(p)
        "diagnoseKeys" -> diagnoseKeys()
        "epgResolve" -> epgResolve(p)
        "epgNowNext" -> epgNowNext(p)
        "epgNowNextBatch" -> epgNowNextBatch(p)
        "epgGuide" -> epgGuide(p)
        "epgSearch" -> epgSearch(p)
        "epgDiagnostic" -> epgDiagnostic(p)
        else -> throw IllegalArgumentException("unknown query: $name")
    }

    /**
     * Column order is part of the contract with streamJson, which reads by position 0 to 11, so
     * adding or reordering a column here means changing the indexes there too. COALESCE turns a
     * provider with no providers_meta row (the LEFT JOIN gives NULL) into an empty name.
     */
    private val streamColumns =
        "s.id, s.provider_id, s.category_id, COALESCE(p.name,'') AS provider_name, c.name AS category_name,\n" +
        "c.category_key, s.stream_key, s.name, s.stream_url, s.stream_icon, s.stream_type, s.tvg_id"

    /**
     * Reads the current row of a cursor built from streamColumns; only stream_icon and tvg_id are
     * turned into JSON null when absent.
     */
    private fun streamJson(c: Cursor): JSONObject = JSONObject().apply {
        put("id", c.getLong(0)); put("providerId", c.getLong(1)); put("categoryId", c.getLong(2))
        put("providerName", c.getString(3)); put("categoryName", c.getString(4))
        put("categoryKey", c.getString(5))
        // externalId and streamKey both carry stream_key (index 6), so clients reading either key
        // get the same value.
        put("externalId", c.getString(6))
        put("streamKey", c.getString(6))
        put("name", c.getString(7)); put("streamUrl", c.getString(8))
        put("streamIcon", c.getString(9) ?: JSONObject.NULL)
        put("streamType", c.getString(10))
        put("tvgId", c.getString(11) ?: JSONObject.NULL)
    }

    /**
     * categoryKey wins over categoryName when both are non-empty, and an empty string counts as
     * absent. The argument is appended to args at call time, so callers must call this exactly
     * where its placeholder falls in the WHERE text, after any earlier placeholders.
     */
    private fun categoryFilter(p: JSONObject, args: MutableList<String>): String = when {
        p.optString("categoryKey", "").isNotEmpty() -> { args += p.optString("categoryKey"); " AND c.category_key = ?" }
        p.optString("categoryName", "").isNotEmpty() -> { args += p.optString("categoryName"); " AND c.name = ?" }
        else -> ""
    }

    /**
     * Builds the WHERE clause and its bind list in step: streamType, then category, then
     * providerId, then excludeId, matching the order of the ? placeholders. "WHERE 1=1" lets every
     * optional clause start with AND.
     */
    private fun listStreams(p: JSONObject): String {
        val streamType = p.optString("streamType", "all")
        val args = mutableListOf<String>()
        var where = if (streamType == "all") "" else { args += streamType; " AND s.stream_type = ?" }
        where += categoryFilter(p, args)
        if (p.has("providerId")) { args += p.getLong("providerId").toString(); where += " AND s.provider_id = ?" }
        if (p.has("excludeId")) { args += p.getLong("excludeId").toString(); where += " AND s.id <> ?" }
        // Limit and offset are inlined into the SQL rather than bound, after clamping: a limit of
        // 0 becomes 1, 900 becomes 500, and an offset of -5 becomes 0.
        val limit = p.optInt("limit", 120).coerceIn(1, 500)
        val offset = p.optInt("offset", 0).coerceAtLeast(0)
        val sql = "SELECT $streamColumns" +
            " FROM streams s JOIN categories c ON c.id=s.category_id LEFT JOIN providers_meta p ON p.provider_id=s.provider_id\n" +
            "            WHERE 1=1$where ORDER BY s.name COLLATE NOCASE LIMIT $limit OFFSET $offset"
        val out = JSONArray()
        db.readableDatabase.rawQuery(sql, args.toTypedArray()).use { c -> while (c.moveToNext()) out.put(streamJson(c)) }
        return out.toString()
    }

    /**
     * The query text is wrapped as %query% so it matches anywhere in the name; SQLite LIKE ignores
     * case for ASCII letters by default. Unlike listStreams there is no offset, category or
     * provider filter.
     */
    private fun searchStreams(p: JSONObject): String {
        val query = p.getString("query"); val streamType = p.optString("streamType", "all")
        val limit = p.optInt("limit", 150).coerceIn(1, 500)
        val args = mutableListOf("%$query%")
        val typeFilter = if (streamType == "all") "" else { args += streamType; " AND s.stream_type=?" }
        val sql = "SELECT $streamColumns" +
            " FROM streams s JOIN categories c ON c.id=s.category_id LEFT JOIN providers_meta p ON p.provider_id=s.provider_id\n" +
            "            WHERE s.name LIKE ?$typeFilter ORDER BY s.name COLLATE NOCASE LIMIT $limit"
        val out = JSONArray()
        db.readableDatabase.rawQuery(sql, args.toTypedArray()).use { c -> while (c.moveToNext()) out.put(streamJson(c)) }
        return out.toString()
    }

    /**
     * streamType is required here, unlike listStreams. COUNT(*) always returns exactly one row, so
     * moveToFirst cannot land on an empty cursor.
     */
    private fun countStreams(p: JSONObject): String {
        val args = mutableListOf(p.getString("streamType"))
        val where = categoryFilter(p, args)
        val sql = "SELECT COUNT(*) FROM streams s JOIN categories c ON c.id=s.category_id WHERE s.stream_type=?$where"
        db.readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
            c.moveToFirst(); return JSONObject().put("count", c.getLong(0)).toString()
        }
    }

    /**
     * Groups by provider as well as category, so a category present in two providers appears
     * twice, each with its own channelCount.
     */
    private fun listLiveCategories(): String {
        val sql = "SELECT s.provider_id, COALESCE(p.name,''), c.category_key, c.name, COUNT(*)\n" +
            "            FROM streams s JOIN categories c ON c.id=s.category_id LEFT JOIN providers_meta p ON p.provider_id=s.provider_id\n" +
            "            WHERE s.stream_type='live' GROUP BY s.provider_id, c.category_key, c.name ORDER BY c.name COLLATE NOCASE"
        val out = JSONArray()
        db.readableDatabase.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) out.put(JSONObject().apply {
                put("providerId", c.getLong(0)); put("providerName", c.getString(1))
                put("categoryKey", c.getString(2)); put("categoryName", c.getString(3))
                put("channelCount", c.getLong(4))
            })
        }
        return out.toString()
    }

    /**
     * Counts are per category across all providers for the given stream type, ordered by category
     * name ignoring case.
     */
    private fun listCategoryCounts(p: JSONObject): String {
        val streamType = p.getString("streamType")
        val sql = "SELECT c.category_key, c.name, COUNT(*) FROM streams s JOIN categories c ON c.id=s.category_id\n" +
            "            WHERE s.stream_type=? GROUP BY c.category_key, c.name ORDER BY c.name COLLATE NOCASE"
        val out = JSONArray()
        db.readableDatabase.rawQuery(sql, arrayOf(streamType)).use { c ->
            while (c.moveToNext()) out.put(JSONObject().apply {
                put("categoryKey", c.getString(0)); put("categoryName", c.getString(1)); put("count", c.getLong(2))
            })
        }
        return out.toString()
    }

    /**
     * providerId is required and bound first, so categoryFilter must append after it to line up
     * with the second placeholder. No limit applies; every live channel of the provider is
     * returned.
     */
    private fun listLiveChannels(p: JSONObject): String {
        val args = mutableListOf(p.getLong("providerId").toString())
        val where = categoryFilter(p, args)
        val sql = "SELECT $streamColumns" +
            " FROM streams s JOIN categories c ON c.id=s.category_id LEFT JOIN providers_meta p ON p.provider_id=s.provider_id\n" +
            "            WHERE s.stream_type='live' AND s.provider_id=?$where ORDER BY s.name COLLATE NOCASE"
        val out = JSONArray()
        db.readableDatabase.rawQuery(sql, args.toTypedArray()).use { c -> while (c.moveToNext()) out.put(streamJson(c)) }
        return out.toString()
    }

    /**
     * Pages over series groups rather than episodes: limit and offset count distinct
     * series_group_key values, with the same clamps as listStreams.
     */
    private fun listSeriesGroups(p: JSONObject): String {
        val args = mutableListOf<String>()
        val where = categoryFilter(p, args)
        val limit = p.optInt("limit", 120).coerceIn(1, 500)
        val offset = p.optInt("offset", 0).coerceAtLeast(0)
        // MIN(s.name) gives a sample name and the sort key; MAX ignores NULL icons, so icon is
        // null only when every row in the group lacks one. Category name, provider name and
        // provider_id are not grouped, so when a group spans several categories or providers
        // SQLite reports them from a single row of the group.
        val sql = "SELECT s.series_group_key, MIN(s.name), MAX(s.stream_icon), c.name, COALESCE(p.name,''), s.provider_id, COUNT(*)\n" +
            "            FROM streams s JOIN categories c ON c.id=s.category_id LEFT JOIN providers_meta p ON p.provider_id=s.provider_id\n" +
            "            WHERE s.stream_type='series' AND s.series_group_key IS NOT NULL$where\n" +
            "            GROUP BY s.series_group_key ORDER BY MIN(s.name) COLLATE NOCASE LIMIT $limit OFFSET $offset"
        val out = JSONArray()
        db.readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) out.put(JSONObject().apply {
                put("gk", c.getString(0)); put("sampleName", c.getString(1)); put("icon", c.getString(2) ?: JSONObject.NULL)
                put("categoryName", c.getString(3)); put("providerName", c.getString(4)); put("providerId", c.getLong(5))
                put("episodeCount", c.getLong(6))
            })
        }
        return out.toString()
    }

    /**
     * Counts the same set listSeriesGroups pages over, so a client can use both with one filter to
     * size its pages.
     */
    private fun countSeriesGroups(p: JSONObject): String {
        val args = mutableListOf<String>()
        val where = categoryFilter(p, args)
        val sql = "SELECT COUNT(DISTINCT s.series_group_key) FROM streams s JOIN categories c ON c.id=s.category_id WHERE s.stream_type='series' AND s.series_group_key IS NOT NULL$where"
        db.readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
            c.moveToFirst(); return JSONObject().put("count", c.getLong(0)).toString()
        }
    }

    /**
     * Each group is counted once per category it appears in, so a group spread over two categories
     * adds one to each.
     */
    private fun listSeriesCategoryCounts(): String {
        val sql = "SELECT c.category_key, c.name, COUNT(DISTINCT s.series_group_key) FROM streams s JOIN categories c ON c.id=s.category_id\n" +
            "            WHERE s.stream_type='series' AND s.series_group_key IS NOT NULL GROUP BY c.category_key, c.name ORDER BY c.name COLLATE NOCASE"
        val out = JSONArray()
        db.readableDatabase.rawQuery(sql, null).use { c ->
            while (c.moveToNext()) out.put(JSONObject().apply {
                put("categoryKey", c.getString(0)); put("categoryName", c.getString(1)); put("count", c.getLong(2))
            })
        }
        return out.toString()
    }

    /**
     * Returns every episode of one group key with no ORDER BY, so row order is whatever SQLite
     * produces.
     */
    private fun listSeriesEpisodes(p: JSONObject): String {
        val gk = p.getString("groupKey")
        val sql = "SELECT s.id, s.provider_id, COALESCE(p.name,''), c.name, s.name, s.stream_url, s.stream_icon, s.stream_key\n" +
            "            FROM streams s JOIN categories c ON c.id=s.category_id LEFT JOIN providers_meta p ON p.provider_id=s.provider_id\n" +
            "            WHERE s.stream_type='series' AND s.series_group_key=?"
        val out = JSONArray()
        db.readableDatabase.rawQuery(sql, arrayOf(gk)).use { c ->
            while (c.moveToNext()) out.put(JSONObject().apply {
                put("id", c.getLong(0)); put("providerId", c.getLong(1)); put("providerName", c.getString(2))
                put("categoryName", c.getString(3)); put("name", c.getString(4)); put("streamUrl", c.getString(5))
                put("streamIcon", c.getString(6) ?: JSONObject.NULL); put("streamKey", c.getString(7))
            })
        }
        return out.toString()
    }

    /**
     * Default limit 20000, clamped to 1..100000; with no ORDER BY, which rows fall inside a
     * smaller limit is not fixed.
     */
    private fun listLiveIdentifiers(p: JSONObject): String {
        val limit = p.optInt("limit", 20000).coerceIn(1, 100000)
        val sql = "SELECT id, tvg_id, name FROM streams WHERE stream_type='live' AND provider_id=? LIMIT $limit"
        val out = JSONArray()
        db.readableDatabase.rawQuery(sql, arrayOf(p.getLong("providerId").toString())).use { c ->
            while (c.moveToNext()) out.put(JSONObject().apply {
                put("id", c.getLong(0)); put("tvgId", c.getString(1) ?: JSONObject.NULL); put("name", c.getString(2))
            })
        }
        return out.toString()
    }

    /**
     * providerId is a Long from getLong, so inlining it into the SQL keeps it numeric. The same
     * WHERE text filters both streams and categories.
     */
    private fun catalogSummary(p: JSONObject): String {
        val providerId = if (p.has("providerId")) p.getLong("providerId") else null
        val where = if (providerId != null) " WHERE provider_id=$providerId" else ""
        // SUM over a comparison counts matching rows because SQLite evaluates stream_type='live'
        // to 1 or 0.
        val sql = "SELECT COUNT(*), SUM(stream_type='live'), SUM(stream_type='movie'), SUM(stream_type='series'),\n" +
            "            (SELECT COUNT(*) FROM categories$where) FROM streams$where"
        db.readableDatabase.rawQuery(sql, null).use { c ->
            c.moveToFirst()
            return JSONObject().apply {
                put("totalItems", c.getLong(0)); put("live", c.getLong(1)); put("movies", c.getLong(2))
                put("series", c.getLong(3)); put("categories", c.getLong(4))
            }.toString()
        }
    }

    /**
     * Output keeps the input order, one key per item, so index i of the result belongs to
     * items[i].
     */
    private fun computeKeys(p: JSONObject): String {
        val arr = p.getJSONArray("items")
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            // An absent tvgId is passed as null, while an absent group becomes an empty string;
            // streamType, name and url are required.
            out.put(KeyPolicy.m3uKey(it.getString("streamType"), it.optString("group", ""),
                it.optString("tvgId", null), it.getString("name"), it.getString("url")))
        }
        return out.toString()
    }

    /**
     * Database times are epoch seconds; Instant.toString renders them as ISO-8601 text in UTC
     * ending in Z.
     */
    private fun isoUtc(epoch: Long): String = Instant.ofEpochSecond(epoch).toString()
    private fun programmeJson(c: Cursor): JSONObject = JSONObject().apply {
        put("title", c.getString(0)); put("description", c.getString(1) ?: JSONObject.NULL)
        put("startAt", isoUtc(c.getLong(2))); put("endAt", isoUtc(c.getLong(3)))
    }

    /** streamId → (xmltv_channel_id, matchKind, ambiguous), or null when the stream is unmapped. */
    private fun resolveChannel(providerId: Long, streamId: Long): Triple<String, String, Boolean>? =
        db.readableDatabase.rawQuery(
            "SELECT xmltv_channel_id, match_kind, ambiguous FROM epg_channel_map WHERE provider_id=? AND stream_id=?",
            arrayOf(providerId.toString(), streamId.toString())
        ).use { c -> if (c.moveToFirst()) Triple(c.getString(0), c.getString(1), c.getLong(2) != 0L) else null }

    /**
     * An unmapped stream yields the JSON literal null rather than an object, so callers must check
     * for it before reading fields.
     */
    private fun epgResolve(p: JSONObject): String {
        val t = resolveChannel(p.getLong("providerId"), p.getLong("streamId")) ?: return "null"
        return JSONObject().put("channelId", t.first).put("matchKind", t.second).put("ambiguous", t.third).toString()
    }

    /**
     * Both slots start as JSON null and are filled only when a programme exists. With nowEpoch
     * 1000, a programme 900 to 1100 is now and one starting at 1100 is next; one ending exactly at
     * 1000 is not now.
     */
    private fun nowNextFor(providerId: Long, channelId: String, nowEpoch: Long): JSONObject {
        val out = JSONObject().put("now", JSONObject.NULL).put("next", JSONObject.NULL)
        // When programmes overlap, DESC picks the one that started most recently among those still
        // running.
        db.readableDatabase.rawQuery(
            "SELECT title, description, start_at, end_at FROM epg_programmes WHERE provider_id=? AND channel_id=? AND start_at<=? AND end_at>? ORDER BY start_at DESC LIMIT 1",
            arrayOf(providerId.toString(), channelId, nowEpoch.toString(), nowEpoch.toString())
        ).use { if (it.moveToFirst()) out.put("now", programmeJson(it)) }
        // Next is the earliest programme starting after now, so if programmes overlap it may begin
        // before the current one ends.
        db.readableDatabase.rawQuery(
            "SELECT title, description, start_at, end_at FROM epg_programmes WHERE provider_id=? AND channel_id=? AND start_at>? ORDER BY start_at ASC LIMIT 1",
            arrayOf(providerId.toString(), channelId, nowEpoch.toString())
        ).use { if (it.moveToFirst()) out.put("next", programmeJson(it)) }
        return out
    }

    /**
     * Lets callers pin the clock in seconds, for example to keep a batch consistent or to test;
     * otherwise the device clock is used.
     */
    private fun nowEpoch(p: JSONObject): Long =
        if (p.has("nowEpoch")) p.getLong("nowEpoch") else System.currentTimeMillis() / 1000L

    /**
     * An unmapped stream returns the same empty now/next shape as a mapped channel with no
     * programmes, so clients cannot tell the two apart from this answer.
     */
    private fun epgNowNext(p: JSONObject): String {
        val providerId = p.getLong("providerId")
        val t = resolveChannel(providerId, p.getLong("streamId"))
            ?: return JSONObject().put("now", JSONObject.NULL).put("next", JSONObject.NULL).toString()
        return nowNextFor(providerId, t.first, nowEpoch(p)).toString()
    }

    /** One now/next answer per streamId (both null when unmapped), all sharing one `now`. */
    private fun epgNowNextBatch(p: JSONObject): String {
        // Keys of the result are stream ids as strings; a repeated id just overwrites its own
        // entry. Each mapped id costs three queries.
        val providerId = p.getLong("providerId")
        val ids = p.getJSONArray("streamIds")
        val now = nowEpoch(p)
        val map = JSONObject()
        for (i in 0 until ids.length()) {
            val sid = ids.getLong(i)
            val t = resolveChannel(providerId, sid)
            map.put(sid.toString(),
                if (t == null) JSONObject().put("now", JSONObject.NULL).put("next", JSONObject.NULL)
                else nowNextFor(providerId, t.first, now))
        }
        return map.toString()
    }

    /**
     * Returns an empty array for unmapped streams. fromEpoch and toEpoch are required epoch
     * seconds.
     */
    private fun epgGuide(p: JSONObject): String {
        val providerId = p.getLong("providerId")
        val out = JSONArray()
        val t = resolveChannel(providerId, p.getLong("streamId")) ?: return out.toString()
        // Overlap test for [from, to): with from 1000 and to 2000, a programme 900 to 1000 is left
        // out and one 1999 to 2100 is kept.
        db.readableDatabase.rawQuery(
            "SELECT title, description, start_at, end_at FROM epg_programmes WHERE provider_id=? AND channel_id=? AND end_at>? AND start_at<? ORDER BY start_at ASC",
            arrayOf(providerId.toString(), t.first, p.getLong("fromEpoch").toString(), p.getLong("toEpoch").toString())
        ).use { c -> while (c.moveToNext()) out.put(programmeJson(c)) }
        return out.toString()
    }

    /** Mapped programmes overlapping [from, to) whose title contains the query. */
    private fun epgSearch(p: JSONObject): String {
        val providerId = p.getLong("providerId")
        // Length is checked on the trimmed query before wildcards are stripped, so "a%" passes the
        // check and then searches for "a".
        val query = p.optString("query", "").trim()
        val out = JSONArray()
        if (query.length < 2) return out.toString()
        // Strip LIKE wildcards from the query.
        val needle = query.replace("%", "").replace("_", "")
        // The join keeps only programmes on channels that some stream maps to, and a channel
        // mapped from several streams yields one row per stream. At most 600 rows come back,
        // earliest start first.
        db.readableDatabase.rawQuery(
            """SELECT m.stream_id, pr.title, pr.description, pr.start_at, pr.end_at
               FROM epg_programmes pr JOIN epg_channel_map m ON m.provider_id=pr.provider_id AND m.xmltv_channel_id=pr.channel_id
               WHERE pr.provider_id=? AND pr.title LIKE ? AND pr.end_at>? AND pr.start_at<?
               ORDER BY pr.start_at ASC LIMIT 600""",
            arrayOf(providerId.toString(), "%$needle%", p.getLong("fromEpoch").toString(), p.getLong("toEpoch").toString())
        ).use { c ->
            while (c.moveToNext()) out.put(JSONObject().apply {
                put("streamId", c.getLong(0)); put("title", c.getString(1)); put("description", c.getString(2) ?: JSONObject.NULL)
                put("startAt", isoUtc(c.getLong(3))); put("endAt", isoUtc(c.getLong(4)))
            })
        }
        return out.toString()
    }

    /** EPG counts, channel-map match breakdown and last EPG run state for one provider. */
    private fun epgDiagnostic(p: JSONObject): String {
        val providerId = p.getLong("providerId").toString()
        // Shadows the property with the SQLiteDatabase itself: the right-hand side still reads the
        // CatalogDb property because the local name is not yet in scope there.
        val db = db.readableDatabase
        val out = JSONObject()
        out.put("channels", DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_channels WHERE provider_id=?", arrayOf(providerId)))
        out.put("programmes", DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_programmes WHERE provider_id=?", arrayOf(providerId)))
        out.put("mapped", DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_channel_map WHERE provider_id=?", arrayOf(providerId)))
        out.put("byTvgId", DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_channel_map WHERE provider_id=? AND match_kind='tvg-id'", arrayOf(providerId)))
        out.put("byName", DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_channel_map WHERE provider_id=? AND match_kind='name'", arrayOf(providerId)))
        out.put("ambiguous", DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_channel_map WHERE provider_id=? AND ambiguous=1", arrayOf(providerId)))
        // longForQuery needs a row; MAX gives one even when the provider has no epg source_meta
        // row, so lastActivatedAt is then 0.
        out.put("lastActivatedAt", DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(last_success_at),0) FROM source_meta WHERE provider_id=? AND source_kind='epg'", arrayOf(providerId)))
        // Stream ids that have a channel-map entry for this provider.
        out.put("mappedStreamIds", JSONArray().also { a ->
            db.rawQuery("SELECT stream_id FROM epg_channel_map WHERE provider_id=?", arrayOf(providerId))
                .use { c -> while (c.moveToNext()) a.put(c.getLong(0)) }
        })
        // Only the newest EPG run by run_id is read; when the provider has none, lastRunState and
        // lastRunMessage are left out of the object rather than set to null.
        db.rawQuery("SELECT state, message FROM sync_runs WHERE provider_id=? AND kind='epg' ORDER BY run_id DESC LIMIT 1", arrayOf(providerId)).use { c ->
            if (c.moveToFirst()) { out.put("lastRunState", c.getString(0)); out.put("lastRunMessage", c.getString(1) ?: JSONObject.NULL) }
        }
        return out.toString()
    }

    /**
     * Returns the ten newest sync runs across all providers and kinds, newest run_id first; the
     * column indexes below must follow the SELECT order.
     */
    private fun diagnoseKeys(): String {
        val out = JSONArray()
        db.readableDatabase.rawQuery(
            "SELECT r.provider_id, COALESCE(p.name,''), r.run_id, r.state, r.items, r.inserted, r.updated, r.removed, r.collisions,\n" +
            "            r.ms_download, r.ms_parse, r.ms_activate, r.ms_cleanup, r.wal_bytes, r.ms_checkpoint, r.bytes_downloaded, r.started_at, r.message, r.ms_parse_cpu\n" +
            "            FROM sync_runs r LEFT JOIN providers_meta p ON p.provider_id=r.provider_id ORDER BY r.run_id DESC LIMIT 10",
            null
        ).use { c ->
            while (c.moveToNext()) out.put(JSONObject().apply {
                put("providerId", c.getLong(0)); put("providerName", c.getString(1)); put("runId", c.getLong(2))
                put("state", c.getString(3)); put("items", c.getLong(4)); put("inserted", c.getLong(5))
                put("updated", c.getLong(6)); put("removed", c.getLong(7)); put("collisions", c.getLong(8))
                put("msDownload", c.getLong(9)); put("msParse", c.getLong(10)); put("msActivate", c.getLong(11))
                put("msCleanup", c.getLong(12)); put("walBytes", c.getLong(13)); put("msCheckpoint", c.getLong(14))
                put("bytesDownloaded", c.getLong(15)); put("startedAt", c.getLong(16))
                put("message", c.getString(17) ?: JSONObject.NULL)
                put("msParseCpu", c.getLong(18))
            })
        }
        return out.toString()
    }
}
