/*
 * Runs the native media module against a local MockWebServer that serves a seeded 2 MB random
 * body, throttled to arrive like a live channel. The proxy test opens a session, polls proxyStatus
 * until enough is buffered, reads through the returned loopback URL and then closes the session.
 * The recording test starts recordings either straight from the server or from an open proxy
 * session, then waits for the "progress", "done" or "error" events that JsHost collects. Each
 * response must be enqueued before the call that fetches it, because MockWebServer hands out
 * queued responses in order.
 */
package com.daltanor.media

import com.daltanor.JsHost
import com.daltanor.JsPromise
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.util.Random
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Checks up to 400 times with 25 ms sleeps, so it gives up after about 10 seconds. It returns at
 * the first true check.
 */
fun waitUntil(what: String, check: () -> Boolean) {
    repeat(400) { if (check()) return; Thread.sleep(25) }
    error("timed out waiting for $what")
}

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val server = MockWebServer().apply { start() }
    private val host = JsHost()
    private val media: NativeMediaModule = host.module(NativeMediaPackage())
    private val client = OkHttpClient()
    /**
     * Random(7) makes the body the same on every run, so bytes read back can be compared with
     * slices of data.
     */
    private val data = ByteArray(2_000_000).also { Random(7).nextBytes(it) }

    @After fun stop() = server.shutdown()

    /**
     * Runs block with a new promise and blocks until it settles. The result exposes value, code
     * and map().
     */
    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()
    private fun status(id: String) = call { media.proxyStatus(id, it) }.value as JavaOnlyMap?
    private fun live(bytesPer100Ms: Long) =
        MockResponse().setBody(Buffer().write(data)).throttleBody(bytesPer100Ms, 100, TimeUnit.MILLISECONDS)
    /**
     * The returned map carries sessionId and the loopback url of the session.
     */
    private fun open(path: String) = call { media.proxyOpen(server.url(path).toString(), it) }.map()
    /**
     * readByteArray(n) reads exactly n bytes and throws if the body ends sooner.
     */
    private fun get(url: String, n: Long): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.source().readByteArray(n) }
    /**
     * The extra pairs are appended to the spec map. fileName is nullable so the invalid-spec cases
     * below can pass null.
     */
    private fun record(jobId: String, fileName: String?, vararg extra: Any?) = call {
        media.startRecording(JavaOnlyMap.of("jobId", jobId, "url", server.url("/rec").toString(), "fileName", fileName, *extra), it)
    }

    @Test
    fun proxyServesTheUpstreamFromTheRing() {
        // 128 KiB per 100 ms is about 1.3 MB/s, so the whole 2 MB arrives in roughly 1.5 s.
        server.enqueue(live(128 * 1024))
        val session = open("/live.ts")
        val id = session.getString("sessionId")!!; val url = session.getString("url")!!
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/s/$id")))
        waitUntil("1 MB buffered") { status(id)!!.getDouble("bufferedBytes") >= 1_000_000 }
        assertTrue(status(id)!!.isNull("error"))
        // With from=100, the read starts at absolute offset 100, so the 4096 bytes must equal
        // data[100 until 4196].
        assertArrayEquals(data.copyOfRange(100, 4196), get("$url?from=100", 4096))
        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset where a read
        // with no from parameter began.
        val edge = String(data, Charsets.ISO_8859_1).indexOf(String(get(url, 4096), Charsets.ISO_8859_1))
        // With at least 1 MB buffered, the read must start no earlier than 1,000,000 - 524,288 =
        // 475,712.
        assertTrue("started at $edge", edge >= 1_000_000 - 512 * 1024)
        val base = url.substringBefore("/s/")
        assertEquals(404, client.newCall(Request.Builder().url("$base/s/nope").build()).execute().use { it.code })
        assertEquals(405, client.newCall(Request.Builder().url(url).post("x".toByteArray().toRequestBody()).build()).execute().use { it.code })

        waitUntil("the upstream end") { status(id)!!.getString("error") == "Stream terminou" }
        assertEquals(2_000_000.0, status(id)!!.getDouble("bytes"), 0.0)
        assertEquals(true, call { media.proxyClose(id, it) }.value)
        assertNull(status(id))
        assertFalse(File(RuntimeEnvironment.getApplication().cacheDir, "timeshift/timeshift-$id.bin").exists())

        // The playlist declares a SAMPLE-AES key, and the session is expected to report an error
        // containing "só AES-128".
        server.enqueue(MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
            .setBody("#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k\"\n#EXTINF:2,\ns.ts\n"))
        val encrypted = open("/enc.m3u8").getString("sessionId")!!
        waitUntil("the encryption error") { status(encrypted)?.getString("error")?.contains("só AES-128") == true }
        assertNull(status("nope"))
    }

    @Test
    fun recordsDirectlyOrFromAProxySession() {
        server.enqueue(live(32 * 1024))
        // At 32 KiB per 100 ms, the 2 MB body takes about 6 s, so r1 is still running when r2 is
        // tried.
        val direct = record("r1", "r1.ts", "maxDurationMs", 60_000.0).map()
        assertEquals(true, direct.getBoolean("started"))
        assertEquals("r1", call { media.currentRecording(it) }.value)
        // While r1 is active, a second recording is answered with started=false rather than a
        // rejection.
        assertEquals(false, record("r2", "r2.ts").map().getBoolean("started"))
        host.awaitEvent("r1", "progress")
        assertEquals(true, call { media.stopRecording("r1", it) }.value)
        val done = host.awaitEvent("r1", "done").getDouble("bytes")
        val file = File(direct.getString("filePath")!!)
        assertEquals(file.length().toDouble(), done, 0.0)
        // The file holds a prefix of the upstream bytes, and its length equals the byte count in
        // the "done" event.
        assertArrayEquals(data.copyOf(file.length().toInt()), file.readBytes())
        waitUntil("the recorder to be free") { call { media.currentRecording(it) }.value == null }

        // An empty body makes the recording fail with the no-data message, not finish with "done".
        server.enqueue(MockResponse())
        record("empty", "empty.ts")
        assertEquals("Nenhum dado recebido do canal", host.awaitEvent("empty", "error").getString("message"))
        waitUntil("the recorder to be free") { call { media.currentRecording(it) }.value == null }

        server.enqueue(live(32 * 1024))
        val id = open("/live.ts").getString("sessionId")!!
        waitUntil("buffered bytes") { status(id)!!.getDouble("bufferedBytes") > 0 }
        assertEquals(true, record("r3", "r3.ts", "proxySessionId", id).map().getBoolean("started"))
        // Closing the session while r3 reads from it does not remove it: status stays non-null
        // with no error until the recording stops, and only then does the session disappear.
        call { media.proxyClose(id, it) }
        host.awaitEvent("r3", "progress")
        assertTrue(status(id)!!.isNull("error"))
        call { media.stopRecording("r3", it) }
        assertTrue(host.awaitEvent("r3", "done").getDouble("bytes") > 0)
        waitUntil("the session to close") { status(id) == null }
        // There are three requests: r1, "empty" and /live.ts. The rejected r2 and the proxy-fed r3
        // never contact the server.
        assertEquals(3, server.requestCount)

        // A path-escaping fileName, an empty jobId and a null fileName are each rejected with code
        // invalid_spec.
        for (spec in listOf(arrayOf("x", "../x.ts"), arrayOf("", "x.ts"), arrayOf("x", null)))
            assertEquals("invalid_spec", record(spec[0]!!, spec[1]).code)
    }
}
