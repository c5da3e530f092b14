package com.daltanor.ingest

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Opens the import HTTP stream: GET, redirect-following on, the timeout applied to
 * connect AND read, plain headers only (UA + Referer/Origin to the scheme://host/
 * base + conditional If-None-Match/If-Modified-Since). Magic-sniffed gzip on
 * {0x1F, 0x8B}, decompression buffer 64 KiB.
 *
 * The OkHttp response is handed over inside a [Closeable] handle instead of being
 * closed in-method, so the stream can outlive the call that opened it.
 */
open class HttpStreamSource(timeoutMs: Long) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .followRedirects(true)
        .build()

    class Opened(
        val status: Int,
        val etag: String?,
        val lastModified: String?,
        val contentLength: Long,
        /** Raw (possibly still-gzipped) byte counter over the network body. */
        val counting: CountingInputStream,
        /** The parse stream -- `counting`, possibly inside a gunzip layer. */
        val stream: InputStream,
        private val response: Response?,
    ) : Closeable {
        override fun close() {
            runCatching { stream.close() }
            runCatching { response?.close() }
        }
    }

    open fun open(url: String, etag: String?, lastModified: String?): Opened {
        val origin = originOf(url)
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Accept", "*/*")
            .header("Accept-Language", "")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            )
        if (origin != null) requestBuilder.header("Referer", origin).header("Origin", origin)
        if (!etag.isNullOrBlank()) requestBuilder.header("If-None-Match", etag)
        if (!lastModified.isNullOrBlank()) requestBuilder.header("If-Modified-Since", lastModified)
        val response = client.newCall(requestBuilder.build()).execute()
        val body = response.body
            ?: run {
                val empty = CountingInputStream(ByteArrayInputStream(ByteArray(0)))
                return Opened(
                    response.code, response.header("ETag"), response.header("Last-Modified"), -1L,
                    empty, empty, response,
                )
            }
        val counting = CountingInputStream(body.byteStream())
        val pushback = PushbackInputStream(counting, 2)
        // A failed first read or a corrupt gzip header leaves no handle to close, so the response
        // is closed here.
        val parseStream: InputStream = try {
            val b1 = pushback.read()
            val b2 = pushback.read()
            if (b2 >= 0) pushback.unread(b2)
            if (b1 >= 0) pushback.unread(b1)
            if (b1 == 0x1F && b2 == 0x8B) GZIPInputStream(pushback, 64 * 1024) else pushback
        } catch (e: IOException) {
            response.close(); throw e
        }
        return Opened(
            response.code, response.header("ETag"), response.header("Last-Modified"),
            body.contentLength(), counting, parseStream, response,
        )
    }

    /** Referer/Origin target: scheme://host[:port]/, or null when the URL has no host. */
    private fun originOf(rawUrl: String): String? {
        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return null
        if (uri.host == null) return null
        return uri.scheme + "://" + uri.host +
            (if (uri.port > 0) ":${uri.port}" else "") + "/"
    }

}
