/*
 * Holds a resolved key URI and the 16-byte IV for one segment.
 */
package com.daltanor.media

data class HlsKey(val uri: String, val iv: ByteArray)
