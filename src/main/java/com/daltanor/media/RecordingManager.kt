package com.daltanor.media

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Grava a stream atual em um arquivo. Só uma gravação por vez; o progresso
 * é publicado como [DownloadEvent] para os listeners registrados.
 */
object RecordingManager {

    private class Job(val spec: RecordingSpec) {
        @Volatile var bytes = 0L
        val stop = AtomicBoolean(false)
        val startedAt = System.currentTimeMillis()
    }

    @Volatile private var current: Job? = null
    /**
     * A single thread runs jobs one at a time, and progress and final events come from this
     * thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "yaiptv-record")
    }
    private val listeners = CopyOnWriteArraySet<(DownloadEvent) -> Unit>()
    private val recorder = Recorder()

    fun addListener(l: (DownloadEvent) -> Unit) { listeners.add(l) }
    fun removeListener(l: (DownloadEvent) -> Unit) { listeners.remove(l) }

    fun isRecording(): Boolean = current != null
    fun currentJobId(): String? = current?.spec?.jobId
    fun currentTitle(): String? = current?.spec?.title
    fun currentBytes(): Long = current?.bytes ?: 0L
    fun currentStartedAt(): Long = current?.startedAt ?: 0L

    /**
     * Inicia a gravação. Retorna `false` se já houver uma gravação em
     * andamento (`current != null`).
     */
    fun start(context: Context, spec: RecordingSpec): Boolean {
        // The slot is freed only in the worker's finally, so a new start returns false until the
        // previous job has fully finished.
        if (current != null) return false
        val job = Job(spec)
        current = job
        DownloadManager.startService(context, spec.jobId, spec.title) // garante o FGS vivo
        executor.execute {
            try {
                val res = recorder.record(
                    spec.url,
                    File(spec.filePath),
                    job.stop,
                    spec.maxDurationMs,
                ) { written ->
                    job.bytes = written
                    // A total of -1 marks the size as unknown, since a live stream has no length.
                    emit(DownloadEvent.Progress(spec.jobId, written, -1, 0))
                }
                // A run that ends normally with zero bytes is an error, not an empty recording.
                if (res.bytes <= 0) {
                    emit(DownloadEvent.Error(spec.jobId, "Nenhum dado recebido do canal"))
                } else {
                    emit(DownloadEvent.Done(spec.jobId, res.bytes))
                }
            } catch (e: Exception) {
                // Stop manual com bytes gravados vira Done, não erro.
                val written = File(spec.filePath).let { if (it.exists()) it.length() else 0L }
                // A stop can surface as an exception; with data already on disk, the result is
                // treated as a finished recording.
                if (job.stop.get() && written > 0L) {
                    emit(DownloadEvent.Done(spec.jobId, written))
                } else {
                    emit(DownloadEvent.Error(spec.jobId, e.message ?: e.javaClass.simpleName))
                }
            } finally {
                current = null
                DownloadService.requestStopIfIdle()
            }
        }
        return true
    }

    /**
     * Variante que grava a partir de uma sessão já aberta no [LiveProxy]:
     * anexa o recorder via [LiveProxy.attachRecorder] e copia os bytes do
     * ring-buffer da sessão a partir da posição ao vivo.
     *
     * Retorna `false` se já houver gravação em andamento ou se o proxy
     * recusar o recorder. Se o ring fechar antes de [RecordingSpec.maxDurationMs],
     * a gravação entrega o que conseguiu capturar como Done.
     */
    fun startFromSession(context: Context, spec: RecordingSpec, session: LiveProxy.Session): Boolean {
        if (current != null) return false
        // The attach is always paired with releaseRecorder in the finally below.
        if (!LiveProxy.attachRecorder(session.id)) return false
        val job = Job(spec)
        current = job
        DownloadManager.startService(context, spec.jobId, spec.title)
        executor.execute {
            try {
                val out = File(spec.filePath)
                out.parentFile?.mkdirs()
                // The deadline uses monotonic time in milliseconds, so wall-clock changes do not
                // shorten it; for example, a maxDurationMs of 3_600_000 gives one hour.
                val deadline = System.nanoTime() / 1_000_000L + spec.maxDurationMs
                // Capture starts at the live edge, so data already buffered in the ring is not
                // recorded.
                var pos = session.livePos
                var written = 0L
                var lastEmit = 0L
                val buf = ByteArray(256 * 1024)
                FileOutputStream(out, false).use { fos ->
                    while (!job.stop.get() && System.nanoTime() / 1_000_000L < deadline) {
                        val (n, newPos) = session.ring.read(pos, buf)
                        if (n > 0) {
                            fos.write(buf, 0, n)
                            // read may move the position past overwritten data, so the next
                            // position comes from newPos and not from the old pos.
                            pos = newPos + n
                            written += n
                            val now = System.nanoTime() / 1_000_000L
                            // Progress is sent at most once per second; since lastEmit starts at
                            // 0, the first chunk reports at once.
                            if (now - lastEmit >= 1000L) {
                                job.bytes = written
                                emit(DownloadEvent.Progress(spec.jobId, written, -1, 0))
                                lastEmit = now
                            }
                        } else {
                            // The loop ends early only when the ring is closed and drained;
                            // otherwise it waits up to 1s, then checks stop and the deadline
                            // again.
                            if (session.ring.closed) break
                            session.ring.awaitData(pos, 1_000L)
                        }
                    }
                    // Força os dados ao disco antes de fechar o arquivo.
                    fos.fd.sync()
                }
                // This sets the exact final count, which the throttled updates may have skipped.
                job.bytes = written
                if (written <= 0) {
                    emit(DownloadEvent.Error(spec.jobId, "Nenhum dado recebido do canal"))
                } else {
                    emit(DownloadEvent.Done(spec.jobId, written))
                }
            } catch (e: Exception) {
                val w = File(spec.filePath).let { if (it.exists()) it.length() else 0L }
                // Unlike start, any bytes on disk count as Done here, even without a stop request.
                if (w > 0L) {
                    emit(DownloadEvent.Done(spec.jobId, w))
                } else {
                    emit(DownloadEvent.Error(spec.jobId, e.message ?: e.javaClass.simpleName))
                }
            } finally {
                current = null
                LiveProxy.releaseRecorder(session.id)
                DownloadService.requestStopIfIdle()
            }
        }
        return true
    }

    /** Retorna `true` se conseguiu sinalizar o stop para o job pedido. */
    fun stop(jobId: String): Boolean {
        val job = current ?: return false
        // A stop for a different job is ignored, so an old request cannot end a newer recording.
        if (job.spec.jobId != jobId) return false
        job.stop.set(true)
        return true
    }

    /**
     * Listeners run on the caller's thread, and the copy-on-write set lets them add or remove
     * listeners during dispatch.
     */
    private fun emit(e: DownloadEvent) = listeners.forEach { it(e) }
}
