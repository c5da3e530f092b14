package com.daltanor.ingest

/**
 * Stream classification by name and URL.
 */
object Classifier {

    /**
     * First series-episode marker in the name, scanning S#E# → #x# →
     * T#E# → Portuguese/Spanish words → English words.
     */
    private fun findTitleMarker(name: String): IntArray? =
        TextScan.findLetterEpisode(name, 'S')
            ?: TextScan.findNxM(name)
            ?: TextScan.findLetterEpisode(name, 'T')
            ?: TextScan.findWordEpisode(name, "temporada", "episodio", "episódio")
            ?: TextScan.findWordEpisode(name, "season", "episode")

    /**
     * Unlike findTitleMarker, the T#E# check passes false, so detection may accept forms the title
     * scan handles differently.
     */
    private fun isSeriesName(name: String): Boolean =
        TextScan.findLetterEpisode(name, 'S') != null ||
            TextScan.findLetterEpisode(name, 'T', false) != null ||
            TextScan.findNxM(name) != null ||
            TextScan.findWordEpisode(name, "temporada", "episodio", "episódio") != null ||
            TextScan.findWordEpisode(name, "season", "episode") != null

    /**
     * "series", "movie" or "live", from episode markers in the name, path
     * segments in the URL, or a year in the name.
     */
    fun detectStreamType(name: String, url: String): String {
        // Name markers outrank the URL, so an episode served under "/movie/" is still a series.
        if (isSeriesName(name)) return "series"
        val lower = url.lowercase()
        if (lower.contains("/series/")) return "series"
        if (lower.contains("/movie/") || lower.contains("/vod/")) return "movie"
        // A year in the name marks a movie.
        if (TextScan.containsYear(name)) return "movie"
        return "live"
    }

    /**
     * The show the episode belongs to, with the episode marker peeled off the
     * name: the head and the tail joined with one space, whitespace collapsed.
     * Falls back to the trimmed name when there is no marker or nothing is
     * left.
     */
    fun seriesTitleOf(name: String): String {
        // Only the first marker in scan order is cut; any later marker stays in the title.
        val marker = findTitleMarker(name) ?: return name.trim()
        val head = name.substring(0, marker[0])
        val tail = name.substring(marker[1])
        // When only the marker was present, the collapsed result is empty and the trimmed full
        // name is used.
        return TextScan.collapseSpaces("$head $tail").ifEmpty { name.trim() }
    }

    /** The grouping key for a series: provider id + lowercased title. */
    fun seriesGroupKey(providerId: Long, name: String): String =
        "$providerId:${seriesTitleOf(name).lowercase()}"

}
