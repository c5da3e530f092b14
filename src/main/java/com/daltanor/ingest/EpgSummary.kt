package com.daltanor.ingest

/** Programmes dropped while parsing, by reason. */
data class EpgDiscarded(
    val noChannel: Long,
    val unknownChannel: Long,
    val badTime: Long,
    val outsideWindow: Long,
    val noTitle: Long,
)

/** Result of one guide sync, as NativeIngestModule hands it to JS. */
data class EpgSummary(
    val runId: Long,
    val unchanged: Boolean,
    val candidateChannels: Long,
    val keptChannels: Long,
    val programmesSeen: Long,
    val programmesKept: Long,
    val discarded: EpgDiscarded,
    val byTvgId: Long,
    val byName: Long,
    val ambiguous: Long,
    val mapped: Long,
    val bytes: Long,
    val msDownload: Long,
    val msParse: Long,
    val msStage: Long,
    val msInsert: Long,
    val msActivate: Long,
    val msCleanup: Long,
    val walBytes: Long,
    val msCheckpoint: Long,
    val statements: Long,
    /** Time the sink spent matching and staging (not waiting on the stream). */
    val msParseCpu: Long = 0,
)
