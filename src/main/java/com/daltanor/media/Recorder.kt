package com.daltanor.media

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient

/**
 * Records a live stream into a single file by appending the raw upstream
 * bytes. Cancel via the stop flag.
 */
class Recorder(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val progressIntervalMs: Long = 1_000L,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) }
) {
    fun interface ProgressListener {
        fun onProgress(bytes: Long)
    }

    data class Result(val bytes: Long, val hls: Boolean, val fmp4: Boolean)

    /**
     * Record [url] into [target] until the stream ends, [maxDurationMs]
     * elapses, or [stop] is set. Returns what was captured.
     */
    fun record(
        url: String,
        target: File,
        stop: AtomicBoolean,
        maxDurationMs: Long,
        listener: ProgressListener
    ): Result {
        target.parentFile?.mkdirs()
        /**
         * Monotonic clock in milliseconds, so changes to the wall clock do not move the deadline.
         */
        val deadline = System.nanoTime() / 1_000_000 + maxDurationMs
        val fetcher = LiveFetcher(client, sleep)
        var bytes = 0L
        /**
         * Starting at 0 makes the first progress callback fire immediately, since monotonic time
         * is far past the interval.
         */
        var lastReport = 0L
        FileOutputStream(target, false).use { out ->
            val result = try {
                fetcher.fetch(url, stop, deadline, { buf, off, len ->
                    out.write(buf, off, len)
                }, { total ->
                    val now = System.nanoTime() / 1_000_000
                    if (now - lastReport >= progressIntervalMs) {
                        lastReport = now
                        listener.onProgress(total)
                    }
                })
            } catch (_: FetchStoppedException) {
                // Stop/deadline mid-write: whatever reached the file is the
                // capture.
                target.length()
            }
            // Forces the captured bytes to disk before the recording is reported as finished.
            out.fd.sync()
            bytes = result
        }
        /**
         * A final report after the loop, so the listener always sees the last total regardless of
         * the throttle interval.
         */
        listener.onProgress(bytes)
        val info = fetcher.info
        return Result(bytes, hls = info?.hls == true, fmp4 = info?.fmp4 == true)
    }
}
