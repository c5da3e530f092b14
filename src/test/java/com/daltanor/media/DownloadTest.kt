/*
 * Tests the native media module's download queue under Robolectric against a mock HTTP server.
 * Each startDownload call returns the job's target path at once, and the outcome arrives later as
 * a media:event payload that awaitEvent polls for. The tests cover the order in which jobs run,
 * target folders, duplicate job ids, HTTP and truncation errors, refused specs, and cancelling
 * with or without deleting the file. The last test builds DownloadService from the intent the
 * module started and checks its progress and failure notifications.
 */
package com.daltanor.media

import android.app.NotificationManager
import android.content.Context
import com.daltanor.JsHost
import com.daltanor.JsPromise
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Fills the array with a pattern that repeats every 251 bytes. Misplaced or repeated chunks
 * therefore show up when whole files are compared.
 */
fun bytes(n: Int) = ByteArray(n) { (it * 31 % 251).toByte() }

/** Waits for the `media:event` of [type] for [jobId]. */
fun JsHost.awaitEvent(jobId: String, type: String, timeoutMs: Long = 20_000): JavaOnlyMap {
    // Polls the recorded payloads every 20 ms until the deadline passes. On timeout, the error
    // lists every jobId:type pair seen so far.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        payloads("media:event").firstOrNull { it.getString("jobId") == jobId && it.getString("type") == type }?.let { return it }
        Thread.sleep(20)
    }
    error("no $type for $jobId in ${payloads("media:event").map { "${it.getString("jobId")}:${it.getString("type")}" }}")
}

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Started when the class is constructed, so server.url can be used in field initialisers and
     * in every test.
     */
    private val server = MockWebServer().apply { start() }
    private val host = JsHost()
    private val media: NativeMediaModule = host.module(NativeMediaPackage())

    @After fun stop() = server.shutdown()

    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()
    /**
     * jobId and fileName may be null, so the refusal cases can send incomplete specs.
     */
    private fun download(jobId: String?, path: String, fileName: String?, vararg extra: Any?) =
        call { media.startDownload(JavaOnlyMap.of("jobId", jobId, "url", server.url(path).toString(), "fileName", fileName, *extra), it) }
    private fun body(b: ByteArray) = Buffer().write(b)
    /**
     * Sends 4096 bytes every 100 ms. The 400_000-byte bodies then take about ten seconds, long
     * enough to cancel a job mid-transfer.
     */
    private fun slow(b: ByteArray) = MockResponse().setBody(body(b)).throttleBody(4096, 100, TimeUnit.MILLISECONDS)

    @Test
    fun downloadsRunInOrderIntoTheMediaFolder() {
        val a = bytes(300_000); val b = bytes(1000)
        // The throttling keeps job "a" running while "b" is queued behind it.
        server.enqueue(MockResponse().setBody(body(a)).throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS))
        server.enqueue(MockResponse().setBody(body(b)))
        val first = download("a", "/a", "a.ts", "title", "Filme A").map()
        assertEquals(true, first.getBoolean("queued"))
        assertTrue(first.getString("filePath")!!.endsWith("/media/a.ts"))
        // With scratch set, the file goes to cacheDir/updates instead of the media folder.
        val second = download("b", "/b", "b.ts", "scratch", true).map()
        assertEquals(RuntimeEnvironment.getApplication().cacheDir.path + "/updates/b.ts", second.getString("filePath"))
        // A jobId that is already known is not queued a second time.
        assertEquals(false, download("a", "/a", "a.ts").map().getBoolean("queued"))
        val active = call { media.listActive(it) }.value as JavaOnlyArray
        assertEquals(listOf("a", "b"), (0 until active.size()).map { active.getMap(it)!!.getString("jobId")!! }.sorted())

        assertEquals(300_000.0, host.awaitEvent("a", "done").getDouble("bytes"), 0.0)
        host.awaitEvent("b", "done")
        val events = host.payloads("media:event").map { it.getString("jobId") + ":" + it.getString("type") }
        // "a" reports progress and finishes before "b" finishes, which shows the jobs run one at a
        // time in submission order.
        assertTrue(events.indexOf("a:progress") < events.indexOf("a:done") && events.indexOf("a:done") < events.indexOf("b:done"))
        assertArrayEquals(a, File(first.getString("filePath")!!).readBytes())
        assertArrayEquals(b, File(second.getString("filePath")!!).readBytes())

        val path = first.getString("filePath")!!
        assertEquals(300_000.0, call { media.fileSize(path, it) }.value)
        assertEquals(true, call { media.deleteFile(path, it) }.value)
        // Once the file is deleted, fileSize reports −1.
        assertEquals(-1.0, call { media.fileSize(path, it) }.value)
    }

    @Test
    fun failuresAndRefusals() {
        server.enqueue(MockResponse().setResponseCode(404))
        download("nf", "/nf", "nf.ts")
        assertEquals("HTTP 404", host.awaitEvent("nf", "error").getString("message"))
        // A resumed body that stops short of its Content-Range total.
        val partial = File(RuntimeEnvironment.getApplication().cacheDir, "updates/cut.ts").apply { parentFile!!.mkdirs(); writeBytes(bytes(100)) }
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 100-199/300").setBody(body(bytes(100))))
        download("cut", "/cut", "cut.ts", "scratch", true)
        assertEquals("connection closed at 200 of 300 bytes", host.awaitEvent("cut", "error").getString("message"))
        // The bytes already received stay on disk after the error, so the file grows from 100 to
        // 200 bytes.
        assertEquals(200L, partial.length())

        // A file name that climbs out of the folder, a null jobId and a null fileName are each
        // refused as invalid_spec.
        for (spec in listOf(arrayOf("x", "../x.ts"), arrayOf(null, "x.ts"), arrayOf("x", null)))
            assertEquals("invalid_spec", download(spec[0], "/x", spec[1]).code)
    }

    @Test
    fun cancelQueuedAndRunningDownloads() {
        // Only one response is queued. The queued job is cancelled before it starts, so it never
        // makes a request.
        server.enqueue(slow(bytes(400_000)))
        val running = download("run", "/run", "run.ts").map().getString("filePath")!!
        val queued = download("queued", "/q", "queued.ts").map().getString("filePath")!!
        assertEquals(true, call { media.cancelDownload("queued", true, it) }.value)
        host.awaitEvent("queued", "cancelled")
        assertFalse(File(queued).exists())
        // Waiting for a progress event ensures the cancel hits a transfer that is already under
        // way.
        host.awaitEvent("run", "progress")
        assertEquals(true, call { media.cancelDownload("run", true, it) }.value)
        host.awaitEvent("run", "cancelled")
        assertFalse(File(running).exists())

        server.enqueue(slow(bytes(400_000)))
        val kept = download("keep", "/keep", "keep.ts").map().getString("filePath")!!
        host.awaitEvent("keep", "progress")
        // Passing false keeps the partial file, which must be non-empty and shorter than the full
        // body.
        assertEquals(true, call { media.cancelDownload("keep", false, it) }.value)
        host.awaitEvent("keep", "cancelled")
        assertTrue(File(kept).length() in 1 until 400_000)
        // An unknown jobId makes cancelDownload return false.
        assertEquals(false, call { media.cancelDownload("nobody", true, it) }.value)
    }

    @Test
    fun serviceShowsProgressAndStopsWhenIdle() {
        server.enqueue(slow(bytes(44_000)))
        server.enqueue(MockResponse().setResponseCode(500))
        download("s1", "/s1", "s1.ts", "title", "Filme S")
        download("s2", "/s2", "s2.ts", "title", "Filme T")
        val app = RuntimeEnvironment.getApplication()
        // Starting a download starts DownloadService. Robolectric does not run the service on its
        // own, so it is built here from that intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, start.component!!.className)
        val controller = Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1)
        // The second download's start intent is delivered to the same service instance.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val service = controller.get()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(DownloadService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)

        fun text(id: Int) = notifications.getNotification(id)?.let { shadowOf(it).contentText.toString() }
        // Polls the notification text every 50 ms, up to 100 times, and fails with the last text
        // seen.
        fun waitFor(id: Int, pattern: String) {
            repeat(100) { if (text(id)?.matches(Regex(pattern)) == true) return; Thread.sleep(50) }
            error("notification $id: ${text(id)}")
        }
        // 44_000 bytes rounds to 0 MB, and no size is reported for the queued job, so the text
        // shows "0 / 0 MB" beside the percentage.
        waitFor(DownloadService.NOTIFICATION_ID, "\\d+% · 0 / 0 MB")
        assertEquals("Filme S", shadowOf(notifications.getNotification(DownloadService.NOTIFICATION_ID)).contentTitle)
        // The failed job is reported on its own notification id, showing its title and the HTTP
        // error.
        waitFor(DownloadService.NOTIFICATION_DONE_ID, "Falhou: Filme T — HTTP 500")
        // The service is expected to stop itself once the queue is idle and the main looper has
        // run pending work for a second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
    }
}
