package com.daltanor.media

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.min

/**
 * Arquivo de tamanho fixo tratado como buffer circular. O arquivo é
 * mantido fixo em [capacity]; escritas além disso sobrescrevem os bytes
 * mais antigos.
 *
 * Single-writer / leitores múltiplos: `write` adquire o lock, sinaliza a
 * `Condition`, e os leitores acordam via `awaitData`.
 */
class RingFile(path: File, val capacity: Long) : AutoCloseable {
    /**
     * The file is set to its full size at once, so every physical offset below capacity can be
     * read and written.
     */
    private val raf = RandomAccessFile(path, "rw").apply { setLength(capacity) }
    private val lock = ReentrantLock()
    private val dataArrived = lock.newCondition()

    /** Posição logical: bytes totais escritos desde a criação. Anda sem dar volta. */
    @Volatile var writePos: Long = 0L
        private set

    @Volatile var closed: Boolean = false
        private set

    /** Menor `logicalPos` ainda re-legível. Tudo abaixo está sobrescrito. */
    val oldestPos: Long get() = max(0L, writePos - capacity)

    fun write(buf: ByteArray, off: Int, len: Int) {
        if (len <= 0) return
        lock.withLock {
            var o = off
            var remaining = len
            while (remaining > 0) {
                // For example, with capacity 100 and writePos 250, writing starts at byte 50, and
                // an 80-byte write is split into 50 and 30 bytes.
                val bytePos = writePos % capacity
                val n = min(remaining.toLong(), capacity - bytePos).toInt()
                raf.seek(bytePos)
                raf.write(buf, o, n)
                writePos += n
                o += n
                remaining -= n
            }
            dataArrived.signalAll()
        }
    }

    /**
     * Lê até [buf].size bytes de posição lógica [pos]. Retorna `(n, primeiraPos)`
     * onde `primeiraPos` pode ter pulado pra cima se [pos] já está obsoleto.
     * `n == 0` quando o consumidor alcançou o write frontier.
     */
    fun read(pos: Long, buf: ByteArray): Pair<Int, Long> = lock.withLock {
        // A position below the oldest kept byte jumps forward; callers must use the returned
        // position.
        val effective = max(pos, oldestPos)
        val readable = writePos - effective
        if (readable <= 0) return@withLock 0 to effective
        val want = min(readable, buf.size.toLong()).toInt()
        // Trunca o read na fronteira de wrap do arquivo.
        val bytePos = effective % capacity
        // A read stops at the physical end of the file, so it can return fewer bytes than are
        // readable and the caller reads again.
        val n = min(want.toLong(), capacity - bytePos).toInt()
        raf.seek(bytePos)
        raf.readFully(buf, 0, n)
        n to effective
    }

    /** Acorda quando um writer avançou além de [pos] ou o ring foi fechado. */
    fun awaitData(pos: Long, timeoutMs: Long): Boolean = lock.withLock {
        var remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        // The loop handles spurious wakeups; the result is true only if data exists past pos, and
        // false on timeout or close.
        while (writePos <= pos && !closed && remaining > 0) {
            remaining = dataArrived.awaitNanos(remaining)
        }
        writePos > pos
    }

    override fun close() {
        lock.withLock {
            closed = true
            dataArrived.signalAll()
        }
        // The file is closed after readers have been woken and the lock has been released.
        raf.close()
    }
}
