/*
 * Tests how Downloader handles the response to a resumed request. The file first receives the
 * first 100 of 300 known bytes, and each download call must then send "Range: bytes=100-". The
 * resulting file and DownloadResult are checked for three cases: a partial (206) reply, a full
 * (200) reply and a range-not-satisfiable (416) reply. A separate test parses the total from
 * Content-Range headers.
 */
package com.daltanor.media

import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DownloaderRulesTest {
    private val server = MockWebServer().apply { start() }
    /**
     * All resume cases reuse this file, and each one rewrites it before the request.
     */
    private val file = File(Files.createTempDirectory("dl").toFile(), "f.bin")
    private val full = bytes(300)

    @After fun stop() = server.shutdown()

    private fun resume(response: MockResponse): DownloadResult {
        file.writeBytes(full.copyOf(100))
        server.enqueue(response)
        // The AtomicBoolean is passed as false, and progress callbacks are ignored. After the
        // call, the recorded request's Range header is asserted.
        return Downloader().download(server.url("/f").toString(), file, AtomicBoolean(false)) { _, _ -> }
            .also { assertEquals("bytes=100-", server.takeRequest().getHeader("Range")) }
    }

    @Test
    fun resumeAppendsRewritesOrFinishes() {
        // A 206 response covering bytes 100–299 is appended to the 100 stored bytes, yielding the
        // full 300.
        val appended = resume(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 100-299/300")
            .setBody(Buffer().write(full.copyOfRange(100, 300))))
        assertEquals(DownloadResult(300, 300, true), appended)
        assertArrayEquals(full, file.readBytes())

        // A 200 response with the whole body replaces the stored bytes instead of appending to
        // them. The third result value is false in this case.
        assertEquals(DownloadResult(300, 300, false), resume(MockResponse().setBody(Buffer().write(full))))
        assertArrayEquals(full, file.readBytes())

        // A 416 response whose Content-Range total is 300 leaves the 100 stored bytes untouched
        // and reports 100 of 300.
        assertEquals(DownloadResult(100, 300, true), resume(MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */300")))
        assertEquals(100L, file.length())
    }

    @Test
    fun contentRangeTotal() {
        assertEquals(1000L, Downloader.contentRangeTotal("bytes 0-99/1000"))
        // The total is null when it is "*" or when there is no slash, as well as for a null
        // header.
        assertNull(Downloader.contentRangeTotal("bytes 0-99/*"))
        assertNull(Downloader.contentRangeTotal("bytes 0-99"))
        assertNull(Downloader.contentRangeTotal(null))
    }
}
