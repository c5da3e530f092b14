package com.daltanor.ingest

/**
 * A channel as the guide match pass needs it: its id and normalized name key.
 */
data class Ch(val id: String, val nameKey: String)
