package com.daltanor.ingest

/** Settings for one provider's XMLTV guide sync. */
data class EpgConfig(
    val providerId: Long,
    val providerName: String,
    val url: String,
    val timeoutMs: Long,
    val windowBackHours: Long,
    val windowAheadHours: Long,
    val allowEmptyGuide: Boolean,
    /** Pins "now" (epoch seconds) for the programme window; null uses the clock. */
    val nowEpochOverride: Long? = null,
)
