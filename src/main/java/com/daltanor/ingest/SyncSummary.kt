package com.daltanor.ingest

/** Result of one playlist sync, as NativeIngestModule hands it to JS. */
data class SyncSummary(
    val runId: Long,
    val unchanged: Boolean,
    val itemsParsed: Long,
    /** Live channels. */
    val channels: Long,
    val movies: Long,
    val series: Long,
    val categories: Long,
    val inserted: Long,
    val updated: Long,
    val removed: Long,
    /** Entries kept under a suffixed key (same key, other URL). */
    val duplicates: Long,
    val bytes: Long,
    val msDownload: Long,
    val msParse: Long,
    val msActivate: Long,
    val msCleanup: Long,
    val walBytes: Long,
    val msCheckpoint: Long,
    val epgUrl: String? = null,
    /** CPU time spent classifying the items. */
    val msClassify: Long = 0,
)
