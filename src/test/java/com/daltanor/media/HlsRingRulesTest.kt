/*
 * Tests the HLS playlist parser, the live segment fetcher and the ring buffer file. The parser
 * must resolve URLs, carry keys from segment to segment, derive IVs and fall back to defaults. A
 * mock server serves a master playlist, a media playlist that changes between refreshes, an
 * AES-128 key and encrypted segments. The fetcher must write each decrypted segment exactly once
 * and stop at ENDLIST or at its deadline. RingFile is checked for wrapping, for skipping bytes
 * that were overwritten and for closing.
 */
package com.daltanor.media

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HlsRingRulesTest {
    @Test
    fun parsesMasterAndMediaPlaylists() {
        val master = HlsPlaylist.parse(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800\nlow/a.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000\n/hi.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2000\nhttp://o/other.m3u8\n", "http://h/live/master.m3u8")
        assertTrue(master.isMaster)
        assertEquals("http://h/live/low/a.m3u8", master.variants[0].second)
        // The 2000-bandwidth variants tie, and the first one listed wins. A root-relative URI
        // resolves against the host, while low/a.m3u8 resolves against the master's folder.
        assertEquals("http://h/hi.m3u8", master.bestVariant())

        val media = HlsPlaylist.parse(
            "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:100\n#EXT-X-MAP:URI=\"init.mp4\"\n" +
                "#EXT-X-KEY:METHOD=AES-128,URI=\"k1\"\n#EXTINF:3.5,\nseg a.ts\n" +
                "#EXT-X-KEY:METHOD=AES-128,URI=\"k2\",IV=0x1A\n#EXTINF:x,\ns2.ts\n" +
                "#EXT-X-KEY:METHOD=NONE\ns3.ts\n#EXT-X-ENDLIST\n", "http://h/p/m.m3u8")
        // Numbering starts at MEDIA-SEQUENCE, 100, and goes up by one per segment.
        assertEquals(listOf(100L, 101L, 102L), media.segments.map { it.sequence })
        // An unparseable duration ("x") and a segment with no EXTINF both fall back to
        // TARGETDURATION, 4.
        assertEquals(listOf(3.5, 4.0, 4.0), media.segments.map { it.durationSec })
        // The space in "seg a.ts" is percent-encoded in the resolved URL.
        assertEquals("http://h/p/seg%20a.ts", media.segments[0].url)
        assertEquals("http://h/p/init.mp4", media.mapUrl)
        assertEquals("http://h/p/k1", media.segments[0].key!!.uri)
        // A key without an IV uses the IV derived from the segment's sequence number.
        assertArrayEquals(HlsPlaylist.sequenceIv(100), media.segments[0].key!!.iv)
        // The explicit IV=0x1A ends up in the last of the 16 bytes.
        assertEquals(0x1A.toByte(), media.segments[1].key!!.iv[15])
        // METHOD=NONE clears the key for the following segments, yet the playlist still reports
        // itself as encrypted.
        assertNull(media.segments[2].key)
        assertTrue(media.encrypted && media.endList && !media.isMaster)
        // The sequence number appears big-endian at the end of the IV, so 0x0102 ends with bytes
        // 1, 2.
        assertEquals(listOf<Byte>(1, 2), HlsPlaylist.sequenceIv(0x0102).takeLast(2))

        // SAMPLE-AES is rejected with EncryptedStreamException, even when a later line returns to
        // METHOD=NONE.
        assertTrue(runCatching { HlsPlaylist.parse("#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k\"\n#EXT-X-KEY:METHOD=NONE\ns.ts\n", "http://h/") }
            .exceptionOrNull() is EncryptedStreamException)
    }

    /**
     * Encrypts the way the served segments are encrypted, using AES-CBC with PKCS5 padding.
     */
    private fun aes(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(plain)

    @Test
    fun fetchFollowsTheBestVariantAndDecryptsEachSegmentOnce() {
        val key = ByteArray(16) { it.toByte() }
        val plain = (7..9).associateWith { n -> ByteArray(1000 + n) { (it * n).toByte() } }
        val iv9 = ByteArray(16) { 9 }
        // Counts requests for the media playlist. The first refresh lists s7 and s8, the second
        // lists s8 and s9 and ends the list.
        val refreshes = AtomicInteger()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/master.m3u8" -> MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=9\nhi/media.m3u8\n")
                "/hi/media.m3u8" -> MockResponse().setBody(
                    if (refreshes.getAndIncrement() == 0) "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"/key\"\n#EXTINF:2,\ns7.ts\n#EXTINF:2,\ns8.ts\n"
                    else "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:8\n#EXT-X-KEY:METHOD=AES-128,URI=\"/key\"\n#EXTINF:2,\ns8.ts\n" +
                        "#EXT-X-KEY:METHOD=AES-128,URI=\"/key\",IV=0x09090909090909090909090909090909\n#EXTINF:2,\ns9.ts\n#EXT-X-ENDLIST\n")
                "/key" -> MockResponse().setBody(Buffer().write(key))
                "/hi/s7.ts" -> MockResponse().setBody(Buffer().write(aes(key, HlsPlaylist.sequenceIv(7), plain[7]!!)))
                "/hi/s8.ts" -> MockResponse().setBody(Buffer().write(aes(key, HlsPlaylist.sequenceIv(8), plain[8]!!)))
                "/hi/s9.ts" -> MockResponse().setBody(Buffer().write(aes(key, iv9, plain[9]!!)))
                else -> MockResponse().setResponseCode(404)
            }
        }
        val out = ByteArrayOutputStream()
        val total = server.use {
            // The no-op sleep removes the waits between refreshes, and Long.MAX_VALUE sets no
            // deadline.
            LiveFetcher(sleep = {}).fetch(server.url("/master.m3u8").toString(), AtomicBoolean(false), Long.MAX_VALUE,
                { b, off, len -> out.write(b, off, len) }, {})
        }
        // s8 is listed in both refreshes but is written only once. s9 uses its explicit IV of all
        // 9s.
        assertArrayEquals(plain[7]!! + plain[8]!! + plain[9]!!, out.toByteArray())
        assertEquals(out.size().toLong(), total)
        // The media playlist is requested exactly twice, because the fetcher stops after the
        // refresh that carries ENDLIST.
        assertEquals(2, refreshes.get())
    }

    @Test
    fun fetchEndsAtTheDeadlineWithinAPlaylist() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/p.m3u8") MockResponse().setBody("#EXTM3U\n" + (1..5).joinToString("") { "#EXTINF:2,\ns$it.ts\n" } + "#EXT-X-ENDLIST\n")
                else MockResponse().setBody("0123456789").setBodyDelay(700, TimeUnit.MILLISECONDS)
        }
        // The deadline is expressed in milliseconds on the nanoTime clock: 1000 ms from now.
        val deadline = System.nanoTime() / 1_000_000 + 1000
        val total = server.use { LiveFetcher(sleep = {}).fetch(server.url("/p.m3u8").toString(), AtomicBoolean(false), deadline, { _, _, _ -> }, {}) }
        // Fetching all five segments would give 50 bytes. The limit shows the fetcher stopped at
        // the deadline even though the playlist had more segments.
        assertTrue("$total bytes", total < 50)
    }

    @Test
    fun ringWrapsAndSkipsOverwrittenBytes() {
        val ring = RingFile(File(Files.createTempDirectory("ring").toFile(), "r.bin"), 10)
        // Writing 25 bytes into a 10-byte ring keeps only bytes 15–24. writePos is 25, and
        // oldestPos is 25 − 10 = 15.
        ring.write(ByteArray(25) { it.toByte() }, 0, 25)
        assertEquals(25L, ring.writePos)
        assertEquals(15L, ring.oldestPos)
        val buf = ByteArray(10)
        // A read from position 3, which has been overwritten, jumps to the oldest kept position,
        // 15. It returns 5 bytes.
        val (n, at) = ring.read(3, buf)
        assertEquals(5 to 15L, n to at)
        assertArrayEquals(byteArrayOf(15, 16, 17, 18, 19), buf.copyOf(5))
        assertEquals(5 to 20L, ring.read(20, buf))
        assertArrayEquals(byteArrayOf(20, 21, 22, 23, 24), buf.copyOf(5))
        // Reading at writePos returns nothing.
        assertEquals(0 to 25L, ring.read(25, buf))
        // No further data is written, so awaitData returns false.
        assertFalse(ring.awaitData(25, 10))
        ring.close()
        assertTrue(ring.closed)
    }
}
