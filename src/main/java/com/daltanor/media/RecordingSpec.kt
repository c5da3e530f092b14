package com.daltanor.media

/** ParĂąmetros de uma gravaĂ§ĂŁo: origem, arquivo de destino, tĂ­tulo e duraĂ§ĂŁo mĂĄxima. */
data class RecordingSpec(
    val jobId: String,
    val url: String,
    val filePath: String,
    val title: String,
    val maxDurationMs: Long,
)
