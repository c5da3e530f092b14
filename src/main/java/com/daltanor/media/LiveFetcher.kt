/*
 * Copies a live stream over HTTP into a ByteSink, choosing a raw copy or the HLS path once the
 * first response arrives. fetch treats input as HLS when the requested or redirected URL ends in
 * .m3u8, or when the Content-Type contains "mpegurl". Raw bodies go through pump. Playlists go
 * through fetchHls, which resolves a master playlist to one variant, writes any init section, then
 * copies new segments and reloads the playlist in a loop. Each segment passes through copy, which
 * adds AES-CBC decryption when it carries a key; keys are fetched once per URI and kept in
 * keyCache.
 */
package com.daltanor.media

import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pull a live stream into the sink — either a raw bitstream (MPEG-TS / progressive) or an
 * HLS playlist, whose segments are decoded (AES-128) on the fly.
 *
 * Every read checks [stop], and the raw, playlist and segment loops also check a deadline, so a
 * Stop / window end ends the fetch.
 */
class LiveFetcher(
    private val client: OkHttpClient = defaultClient(),
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    /** What kind of live input the last fetch found. */
    data class Info(val hls: Boolean, val fmp4: Boolean, val encrypted: Boolean)

    // Volatile so another thread reading info sees the value fetch most recently wrote; it stays
    // null until a fetch has classified its input.
    @Volatile
    var info: Info? = null
        private set

    // The listener always receives the running total written so far, not the size of each chunk.
    fun interface Listener {
        fun onBytes(total: Long)
    }

    private fun request(url: String): Request {
        // Browser-like UA plus a Referer pointing at the stream's origin.
        val base = runCatching { URI(url) }.getOrNull()
        // The port is added only when the URI states one, because getPort returns -1 otherwise. A
        // URL that fails to parse or has no host gets no Referer.
        val origin = base?.host?.let { "${base.scheme}://$it${if (base.port > 0) ":${base.port}" else ""}/" }
        val b = Request.Builder().url(url).header("Accept", "*/*").header("User-Agent", USER_AGENT)
        if (origin != null) b.header("Referer", origin)
        return b.build()
    }

    /** Copy the stream to [sink]; returns the total bytes written. */
    fun fetch(url: String, stop: AtomicBoolean, deadlineMs: Long, sink: ByteSink, listener: Listener): Long {
        val call = client.newCall(request(url))
        val response = call.execute()
        val finalUrl = response.request.url.toString()
        val contentType = response.header("Content-Type")?.lowercase() ?: ""
        // The query is stripped first, so a URL with a token after ".m3u8" still counts as HLS.
        val isHlsByUrl = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true) ||
            finalUrl.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
        val isHlsByType = "mpegurl" in contentType
        if (!isHlsByUrl && !isHlsByType) {
            response.use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                // info is set only after a successful status, so a failed raw fetch leaves the
                // previous value in place.
                info = Info(hls = false, fmp4 = false, encrypted = false)
                return resp.body?.byteStream()?.use { stream -> pump(stream, sink, stop, deadlineMs, listener::onBytes) }
                    ?: throw IOException("empty body")
            }
        }
        // The whole playlist is read into memory and this response is closed before any segment
        // request starts.
        val playlistText = response.use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for playlist")
            resp.body?.string() ?: throw IOException("empty playlist")
        }
        return fetchHls(finalUrl, playlistText, stop, deadlineMs, sink, listener)
    }

    private fun fetchHls(playlistUrl: String, startingPlaylist: String, stop: AtomicBoolean,
                         deadlineMs: Long, sink: ByteSink, listener: Listener): Long {
        var basePlaylistUrl = playlistUrl
        val first = HlsPlaylist.parse(startingPlaylist, basePlaylistUrl)
        var playlist = if (first.isMaster) {
            val variant = first.bestVariant() ?: throw IOException("master playlist without variants")
            // basePlaylistUrl moves to the variant's post-redirect URL, so segment URIs resolve
            // against it and reloads poll the variant rather than the master.
            val (text, finalUrl) = fetchText(variant)
            basePlaylistUrl = finalUrl
            HlsPlaylist.parse(text, basePlaylistUrl)
        } else first

        info = Info(hls = true, fmp4 = playlist.mapUrl != null, encrypted = playlist.encrypted)

        var total = 0L
        // Segments are matched by sequence number, so a reloaded window that overlaps the last one
        // copies only the new entries; -1 lets a first segment numbered 0 through.
        var lastSeq = -1L
        var emptyRounds = 0

        // fMP4 init section first.
        playlist.mapUrl?.let { mapUrl ->
            total += copy(mapUrl, null, sink, stop)
            listener.onBytes(total)
        }

        while (!stop.get() && now() <= deadlineMs) {
            var wrote = 0
            for (seg in playlist.segments) {
                if (stop.get() || now() > deadlineMs) break
                if (seg.sequence <= lastSeq) continue
                total += copy(seg.url, seg.key, sink, stop)
                lastSeq = seg.sequence
                wrote++
                listener.onBytes(total)
            }
            // A playlist marked as ended is copied in a single pass and is never reloaded.
            if (playlist.endList) break
            if (wrote == 0) emptyRounds++ else emptyRounds = 0
            // The 21st reload in a row with no new segment throws.
            if (emptyRounds > 20) throw IOException("playlist stopped updating")
            // The poll interval is half the target duration, clamped: 6 s gives 3000 ms, 1 s gives
            // 500 then 1000, and 30 s gives 10000.
            val waitMs = (playlist.targetDurationSec * 1000 / 2).toLong().coerceIn(1000, 10_000)
            // The deadline is not checked during the sleep or the reload that follows, so the loop
            // can run past it by up to that time.
            sleep(waitMs)
            if (stop.get()) break
            val (text, finalUrl) = fetchText(basePlaylistUrl)
            basePlaylistUrl = finalUrl
            playlist = HlsPlaylist.parse(text, basePlaylistUrl)
        }
        return total
    }

    /** Raw bitstream copy until the stream ends, [stop] is set or the deadline passes. */
    private fun pump(stream: InputStream, sink: ByteSink, stop: AtomicBoolean,
                     deadlineMs: Long, onTotal: (Long) -> Unit): Long {
        val buf = ByteArray(128 * 1024)
        var total = 0L
        var lastReport = 0L
        while (!stop.get() && now() <= deadlineMs) {
            // read blocks, so stop and the deadline take effect only between reads; the client's
            // 30 s read timeout bounds each wait.
            val n = stream.read(buf)
            if (n < 0) break
            sink.write(buf, 0, n)
            total += n
            val t = now()
            // Reports are throttled to about one per second, and a final report follows the loop.
            if (t - lastReport >= 1_000) { onTotal(total); lastReport = t }
        }
        onTotal(total)
        return total
    }

    // Returns the body text paired with the URL after redirects.
    private fun fetchText(url: String): Pair<String, String> {
        client.newCall(request(url)).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for playlist")
            return (resp.body?.string() ?: throw IOException("empty playlist")) to resp.request.url.toString()
        }
    }

    private val keyCache = HashMap<String, ByteArray>()

    // The lock is held during the network request, so concurrent callers for any key wait. A key
    // is cached only after it passes the size check.
    private fun fetchKey(url: String): ByteArray = synchronized(keyCache) {
        keyCache[url] ?: client.newCall(request(url)).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for key")
            resp.body?.bytes() ?: throw IOException("empty key")
        }.also {
            if (it.size != 16) throw IOException("AES-128 key must be 16 bytes, got ${it.size}")
            keyCache[url] = it
        }
    }

    /** Stream a segment through (optional) AES-128 decryption into the sink. */
    private fun copy(url: String, key: HlsKey?, sink: ByteSink, stop: AtomicBoolean): Long {
        client.newCall(request(url)).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for segment")
            // A response without a body counts as zero bytes.
            val source = resp.body?.byteStream() ?: return 0
            val stream: InputStream = if (key != null) {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(fetchKey(key.uri), "AES"), IvParameterSpec(key.iv))
                CipherInputStream(source, cipher)
            } else source
            val buf = ByteArray(128 * 1024)
            var total = 0L
            stream.use { input ->
                while (true) {
                    // Unlike pump, a stop aborts the segment mid-copy by throwing. The deadline is
                    // not checked here, so a segment already started runs to its end.
                    if (stop.get()) throw FetchStoppedException()
                    val n = input.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    total += n
                }
            }
            return total
        }
    }

    // Uses a monotonic millisecond clock, so deadlineMs must be derived from the same
    // nanoTime-based value for comparisons to work.
    private fun now(): Long = System.nanoTime() / 1_000_000

    companion object {
        const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
