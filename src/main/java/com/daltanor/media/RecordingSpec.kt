package com.daltanor.media

/** Parâmetros de uma gravação: origem, arquivo de destino, título e duração máxima. */
data class RecordingSpec(
    val jobId: String,
    val url: String,
    val filePath: String,
    val title: String,
    val maxDurationMs: Long,
)
