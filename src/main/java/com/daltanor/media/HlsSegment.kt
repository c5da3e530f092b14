package com.daltanor.media

/** One media segment of a playlist. */
data class HlsSegment(
    val sequence: Long,
    val url: String,
    val durationSec: Double,
    val key: HlsKey? = null,
)
