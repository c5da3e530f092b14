package com.daltanor.media

/** O que baixar: URL de origem, arquivo de destino e título. */
data class DownloadSpec(
    /** Chave única do item na fila. Idempotente por isto. */
    val jobId: String,
    /** URL de origem do download. */
    val url: String,
    /** Arquivo de destino. */
    val filePath: String,
    /** Nome amigável p/ a UI. */
    val title: String,
)
