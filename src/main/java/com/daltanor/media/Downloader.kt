package com.daltanor.media

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Streams a URL to a file with HTTP Range resume.
 *
 * Resume strategy:
 *  • If the file already exists, send `Range: bytes=<len>-`.
 *  • A 206 response → append (FileOutputStream in append mode).
 *  • A 200 (server ignored Range) → overwrite from 0.
 *  • A 416 (range starts at/past end — file already complete) → done.
 *
 * Progress is throttled to ≤ 1 update per [progressIntervalMs].
 */
class Downloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
    private val progressIntervalMs: Long = 500L
) {

    fun interface ProgressListener {
        /** [totalBytes] is -1 when the server doesn't advertise a size. */
        fun onProgress(bytes: Long, totalBytes: Long)
    }

    @Throws(IOException::class)
    fun download(
        url: String,
        target: File,
        cancelled: AtomicBoolean,
        listener: ProgressListener
    ): DownloadResult {
        // Creates missing parent directories so FileOutputStream can open the target; if this
        // fails, the open below throws instead.
        target.parentFile?.mkdirs()
        // The resume offset. An empty file counts as no progress, so no Range header is sent and
        // the download starts fresh.
        val existing = if (target.exists()) target.length() else 0L

        val builder = Request.Builder().url(url)
        if (existing > 0L) builder.header("Range", "bytes=$existing-")

        client.newCall(builder.build()).execute().use { response ->

            // 416 — the requested range starts at/past the end: file is already complete.
            if (response.code == 416 && existing > 0L) {
                val total = contentRangeTotal(response.header("Content-Range")) ?: existing
                listener.onProgress(existing, total)
                return DownloadResult(bytes = existing, totalBytes = total, resumed = true)
            }

            // Checked after the 416 branch, because 416 is not a success code and would throw
            // here.
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")

            // 206 only resumes if we genuinely sent a Range AND have bytes already.
            val resuming = response.code == 206 && existing > 0L

            val body = response.body ?: throw IOException("empty body")

            // Content-Length is the bytes in THIS response. On a 206 we must add the
            // resume offset to get the full-file size; on a 200 it already is the size.
            val contentLength = body.contentLength()
            // Example: 1000 bytes on disk, 206 with Content-Length 4000 and no Content-Range gives
            // 5000.
            val totalBytes: Long = when {
                resuming -> contentRangeTotal(response.header("Content-Range"))
                    ?: (existing + contentLength)
                contentLength >= 0 -> contentLength
                else -> -1L
            }

            var written = if (resuming) existing else 0L
            // With append false, a 200 truncates any stale partial file, which matches written
            // starting at 0.
            val out = FileOutputStream(target, resuming) // append only when resuming
            var lastProgressAt = 0L

            out.use { stream ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        // Checked only between reads, so a blocked read delays cancellation until
                        // data arrives or the read timeout fires.
                        if (cancelled.get()) {
                            // Keep the partial bytes for a future resume.
                            throw DownloadCancelledException()
                        }
                        val read = input.read(buffer)
                        if (read < 0) {
                            break // normal EOF
                        }
                        stream.write(buffer, 0, read)
                        written += read

                        // Uses nanoTime rather than wall-clock time, so changing the device clock
                        // cannot stall or burst updates.
                        val now = System.nanoTime() / 1_000_000
                        if (now - lastProgressAt >= progressIntervalMs) {
                            listener.onProgress(written, totalBytes)
                            lastProgressAt = now
                        }
                    }
                }
                // Flushes to disk only after a clean EOF; cancellation and read errors skip it.
                stream.fd.sync()
            }

            // "read -1" is also what an abruptly-closed connection looks like. If the
            // expected size is known and wasn't reached, the download was truncated,
            // not finished.
            if (totalBytes >= 0 && written < totalBytes) {
                // The partial file is left in place, so the next call resumes from `written`.
                throw IOException("connection closed at $written of $totalBytes bytes")
            }

            // Final 100% update.
            listener.onProgress(written, if (totalBytes >= 0) totalBytes else written)
            // With an unknown size, the bytes written are reported as the total.
            return DownloadResult(
                bytes = written,
                totalBytes = if (totalBytes >= 0) totalBytes else written,
                resumed = resuming
            )
        }
    }

    companion object {
        /** Parses the TOTAL size from a `Content-Range: bytes start-end/total` header. */
        fun contentRangeTotal(header: String?): Long? {
            if (header == null) return null
            val slash = header.lastIndexOf('/')
            if (slash < 0) return null
            return header.substring(slash + 1).trim().toLongOrNull()?.takeIf { it >= 0 }
        }
    }
}
