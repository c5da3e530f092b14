/*
 * Groups a provider's id, display name, URL and timeout in milliseconds.
 */
package com.daltanor.ingest

data class PlaylistConfig(
    val providerId: Long,
    val providerName: String,
    val url: String,
    val timeoutMs: Long,
)
