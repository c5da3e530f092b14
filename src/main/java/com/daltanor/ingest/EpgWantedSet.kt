package com.daltanor.ingest

import android.database.sqlite.SQLiteDatabase

/**
 * Snapshot of which guide channels belong to one provider's live streams:
 *   - a channel whose `channel_id` (trimmed, lowercased) is the tvg_id of one of
 *     the provider's live streams, or
 *   - a channel whose normalized `display-name` equals the normalized name of one
 *     of the provider's live streams.
 *
 * The name index has no length guard: any non-empty normalized name is indexed.
 */
class EpgWantedSet private constructor(
    val tvgIds: Set<String>,                           // lowercased tvg_id of live streams
    // Normalized stream display name -> the live stream ids carrying it.
    val namesToStreams: Map<String, List<Long>>,
    val tvgIdToStreams: Map<String, List<Long>>,       // same, keyed by lowercased tvg_id
) {
    enum class MatchKind { TVG_ID, NAME }

    /**
     * Matches by tvg id first, then by normalized display name; null when neither
     * matches.
     */
    fun match(channelId: String, displayName: String): MatchKind? {
        val id = channelId.trim().lowercase()
        if (id in tvgIds) return MatchKind.TVG_ID
        val n = ChannelNames.normalize(displayName)
        if (n.isNotEmpty() && n in namesToStreams) return MatchKind.NAME
        return null
    }

    val isEmpty: Boolean get() = tvgIds.isEmpty() && namesToStreams.isEmpty()

    companion object {
        fun build(db: SQLiteDatabase, providerId: Long): EpgWantedSet {
            // streams.id is captured per row so each key lists every live stream carrying it.
            val tvg = HashMap<String, MutableList<Long>>()
            val name = HashMap<String, MutableList<Long>>()
            db.rawQuery(
                "SELECT id, tvg_id, name FROM streams WHERE provider_id=? AND stream_type='live'",
                arrayOf(providerId.toString()),
            ).use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val t = c.getString(1)?.trim()?.lowercase()
                    if (!t.isNullOrEmpty()) tvg.getOrPut(t) { ArrayList(1) }.add(id)
                    // No length guard, see class doc.
                    val n = ChannelNames.normalize(c.getString(2) ?: "")
                    if (n.isNotEmpty()) name.getOrPut(n) { ArrayList(1) }.add(id)
                }
            }
            return EpgWantedSet(tvg.keys, name, tvg)
        }
    }
}
