package com.daltanor.ingest

import java.io.FilterInputStream
import java.io.InputStream

/** Counts the bytes read through it in [bytesRead] (the raw network body, before any gunzip). */
class CountingInputStream(input: InputStream) : FilterInputStream(input) {
    @Volatile var bytesRead: Long = 0L
        private set

    /**
     * A single-byte read adds one only for a real byte; -1 at end of stream leaves the count
     * alone.
     */
    override fun read(): Int = super.read().also { if (it >= 0) bytesRead++ }

    /**
     * Only a positive result adds to the count, so neither -1 at end of stream nor a zero-length
     * read changes it.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it > 0) bytesRead += it }
}
