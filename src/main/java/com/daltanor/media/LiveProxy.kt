package com.daltanor.media

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Local loopback HTTP proxy + time-shift engine for live streams.
 *
 * Every live/record stream is pulled from the provider once, continuously, into
 * a [RingFile]. The player consumes the ring through a localhost URL instead of
 * the provider directly, so pause/rewind is an ordinary seek within the ring.
 *
 * A recording attaches to the same session (no second provider connection).
 */
object LiveProxy {
    /** Default ring size in bytes (384 MiB). */
    private const val DEFAULT_RING_BYTES = 384L * 1024 * 1024

    /** Player starts this far behind the live edge. */
    private const val LIVE_EDGE_BACKLOG = 512L * 1024

    class Session(
        val id: String,
        val upstreamUrl: String,
        internal val ring: RingFile,
        internal val fetcher: LiveFetcher
    ) {
        /** Set when the upstream dies without a user stop. */
        @Volatile internal var error: String? = null
        internal val stop = AtomicBoolean(false)
        @Volatile internal var playerAttached = true
        @Volatile internal var recorderAttached = false
        val bytes = AtomicLong(0)
        val livePos: Long get() = ring.writePos
        val oldestPos: Long get() = ring.oldestPos
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val clients = Executors.newCachedThreadPool { r ->
        Thread(r, "yaiptv-proxy-client").apply { isDaemon = true }
    }
    private val upstream = Executors.newCachedThreadPool { r ->
        Thread(r, "yaiptv-proxy-upstream").apply { isDaemon = true }
    }
    @Volatile private var server: ServerSocket? = null
    @Volatile var port = 0
        private set

    @Synchronized
    fun ensureStarted(): Int {
        val existing = server
        // A closed server falls through and is replaced, so a restart after close gets a new port.
        if (existing != null && !existing.isClosed) return port
        // Port 0 picks a free ephemeral port; binding to loopback keeps the proxy unreachable from
        // other hosts, and the backlog is 8 pending connections.
        val ss = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        server = ss
        port = ss.localPort
        Thread({
            while (!ss.isClosed) {
                // Closing the server socket makes accept throw, which is the only exit from this
                // loop.
                val client = try { ss.accept() } catch (_: IOException) { break }
                clients.execute {
                    try { serve(client) } catch (e: Exception) { Log.w("LiveProxy", "client failed", e) }
                }
            }
        }, "yaiptv-proxy-accept").apply { isDaemon = true }.start()
        return port
    }

    /**
     * Start the fetch loop for [upstreamUrl] and return its session handle.
     * One session per call.
     */
    @Synchronized
    fun open(cacheDir: File, upstreamUrl: String, ringBytes: Long = DEFAULT_RING_BYTES): Session {
        ensureStarted()
        // The id is the open time in base 36 plus a counter, so two sessions opened in the same
        // millisecond still differ, e.g. "lq3k9x2a-7".
        val id = java.lang.Long.toString(System.currentTimeMillis(), 36) + "-" + (++counter)
        val file = File(cacheDir, "timeshift-$id.bin")
        file.parentFile?.mkdirs()
        val session = Session(id, upstreamUrl, RingFile(file, ringBytes), LiveFetcher())
        sessions[id] = session
        // The fetch blocks until stop or stream end, so it runs on its own upstream thread and
        // open returns at once.
        upstream.execute {
            try {
                try {
                    session.fetcher.fetch(
                        upstreamUrl,
                        session.stop,
                        Long.MAX_VALUE,
                        { buf, off, len -> session.ring.write(buf, off, len) },
                        { total -> session.bytes.set(total) }
                    )
                    // A fetch that simply ends (provider closed) is a stream death.
                    if (!session.stop.get()) session.error = "Stream terminou"
                } catch (_: FetchStoppedException) {
                    // Normal teardown.
                } catch (e: Exception) {
                    // Some exceptions carry no message; the class name keeps error non-null so a
                    // failure is still reported.
                    session.error = e.message ?: e.javaClass.simpleName
                }
            } finally {
                // Cleanup runs on every exit path, so the ring file never outlives the fetch; a
                // session that ended by itself stays listed, with its error, until close.
                session.ring.close()
                if (session.stop.get()) sessions.remove(id)
                file.delete()
            }
        }
        return session
    }

    fun get(id: String): Session? = sessions[id]

    fun localUrl(session: Session): String = "http://127.0.0.1:$port/s/${session.id}"

    /** The player lets go; tear down if no recorder holds it. */
    fun releasePlayer(id: String) {
        // Player and recorder flags are set without a lock, so the session closes when whichever
        // side releases last sees the other flag cleared.
        sessions[id]?.let { s ->
            s.playerAttached = false
            if (!s.recorderAttached) close(id)
        }
    }

    /** A recorder attaches: it can only attach to a session that exists. */
    fun attachRecorder(id: String): Boolean = sessions[id]?.also { it.recorderAttached = true } != null

    fun releaseRecorder(id: String) {
        sessions[id]?.let { s ->
            s.recorderAttached = false
            if (!s.playerAttached) close(id)
        }
    }

    /**
     * Unknown or already removed ids are ignored, so calling close twice is harmless.
     */
    fun close(id: String) {
        val s = sessions[id] ?: return
        s.stop.set(true)        // unblocks the upstream fetch
        // A fetch that already ended no longer removes the session itself.
        if (s.ring.closed) sessions.remove(id)
        // Closing the ring here as well as in the upstream finally lets waiting readers exit
        // without waiting for the fetch to notice stop.
        s.ring.close()          // wakes blocked readers
        // The upstream executor deletes the backing file on its way out.
    }

    fun closeAll() {
        // Keys are copied first because the upstream threads remove entries from the map while it
        // is being walked.
        sessions.keys.toList().forEach(::close)
    }

    // ---------------------------------------------------------------------
    // HTTP service (one thread per connection — Connection: close, no
    // keep-alive, so a seek simply opens a fresh connection that reads from
    // the new position to the live edge).
    // ---------------------------------------------------------------------

    private fun serve(client: Socket) {
        client.use { sock ->
            sock.soTimeout = 0
            sock.tcpNoDelay = true
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.ISO_8859_1))
            val requestLine = reader.readLine() ?: return
            // Request headers are read and discarded; only the request line decides the response.
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
            }
            val parts = requestLine.split(' ')
            val out = sock.getOutputStream()
            if (parts.size < 2 || (parts[0] != "GET" && parts[0] != "HEAD")) {
                respond(out, 405, "Method Not Allowed")
                return
            }
            val path = parts[1]
            // A path without the /s/ prefix is used whole as an id and simply misses in the map,
            // giving 404.
            val id = path.removePrefix("/s/").substringBefore('?')
            val session = sessions[id]
            if (session == null) {
                respond(out, 404, "No such session")
                return
            }
            // A from offset older than the ring keeps is clamped up to oldestPos in stream.
            val fromParam = Regex("[?&]from=(\\d+)").find(path)?.groupValues?.get(1)?.toLongOrNull()
            // No Content-Length is sent; the body ends when the connection closes, which is why
            // every response is Connection: close.
            out.write(
                ("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nCache-Control: no-store\r\n" +
                    "Accept-Ranges: none\r\nConnection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
            )
            if (parts[0] == "HEAD") return
            stream(session, fromParam, out)
        }
    }

    internal fun stream(session: Session, from: Long?, out: OutputStream) {
        val buf = ByteArray(256 * 1024)
        var pos = if (from != null) {
            // A requested position ahead of the live edge is kept as is; reads return nothing
            // until the writer reaches it.
            maxOf(from, session.oldestPos)
        } else {
            // Start a little behind the live edge.
            maxOf(session.oldestPos, session.livePos - LIVE_EDGE_BACKLOG)
        }
        try {
            while (true) {
                val (n, at) = session.ring.read(pos, buf)
                // No data means either the ring was closed, which ends the response, or the reader
                // caught up with the live edge and waits up to 2 s before retrying.
                if (n == 0) {
                    if (session.ring.closed) break
                    session.ring.awaitData(pos, 2000)
                    continue
                }
                out.write(buf, 0, n)
                // The ring may return data from a later position than asked for when pos was
                // overwritten, so the next read continues from where this one actually started.
                pos = at + n
            }
            out.flush()
        } catch (_: IOException) {
            // Client went away (player closed, or it seeked elsewhere).
        }
    }

    private fun respond(out: OutputStream, code: Int, text: String) {
        out.write(
            ("HTTP/1.1 $code $text\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .toByteArray(Charsets.ISO_8859_1)
        )
    }

    private var counter = 0L
}
