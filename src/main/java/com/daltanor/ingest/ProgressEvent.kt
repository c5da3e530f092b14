package com.daltanor.ingest

/**
 * Progresso de uma fase ([phase]) do sync de um provedor: [done] de [total]
 * + uma linha curta em [detail].
 */
data class ProgressEvent(
    val providerId: Long,
    val phase: String,
    val done: Long,
    val total: Long,
    val detail: String,
)
