package com.daltanor.media

/**
 * When resumed, bytes includes data that was already on disk before this run.
 */
data class DownloadResult(
    /** Bytes do arquivo resultante. */
    val bytes: Long,
    /** Tamanho total esperado, ou -1 se desconhecido. */
    val totalBytes: Long,
    /** True se o download foi retomado. */
    val resumed: Boolean,
)
