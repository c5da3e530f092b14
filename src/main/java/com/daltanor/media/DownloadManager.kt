package com.daltanor.media

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fila sequencial de downloads. Um worker executa um job por vez numa thread única; um
 * [DownloadService] de primeiro plano mantém o processo vivo enquanto houver trabalho.
 */
object DownloadManager {

  /**
   * Holds only jobs not yet taken by the worker; cancel() uses remove() here to tell queued jobs
   * from the running one.
   */
  private val queue = LinkedBlockingQueue<Job>()
  /**
   * Holds both queued jobs and the running job until the worker finishes it, so hasWork() stays
   * true while a download runs.
   */
  private val jobs = ConcurrentHashMap<String, Job>()
  private val listeners = CopyOnWriteArraySet<(DownloadEvent) -> Unit>()

  // Worker único: esgota a fila em ordem.
  private val executor =
      Executors.newSingleThreadExecutor { r -> Thread(r, "yaiptv-download") }
  /**
   * Checked and set without a lock; enqueue calls on different threads could both pass the check
   * and submit the loop twice.
   */
  @Volatile private var workerStarted = false

  private val downloader = Downloader()
  @Volatile private var current: Job? = null

  /** Título do item em download agora (ou null se ocioso). Para a barra de status / notificação. */
  fun currentTitle(): String? = current?.spec?.title

  /** Registra um ouvinte de eventos. Eventos podem vir de threads diferentes — quem escuta repassa
   *  para a main (Handler). */
  fun addListener(l: (DownloadEvent) -> Unit) {
    listeners.add(l)
  }

  fun removeListener(l: (DownloadEvent) -> Unit) {
    listeners.remove(l)
  }

  private class Job(val spec: DownloadSpec) {
    val cancelled = AtomicBoolean(false)
    @Volatile var bytes = 0L
    @Volatile var totalBytes = -1L
    @Volatile var deleteOnCancel = false
  }

  /** Snapshot dos downloads ativos: jobId, bytes baixados, total (ou -1). */
  fun snapshot(): List<Triple<String, Long, Long>> =
      jobs.values.map { Triple(it.spec.jobId, it.bytes, it.totalBytes) }

  /** Há algum download em andamento ou na fila? (o service de primeiro plano usa p/ parar quando ocioso) */
  fun hasWork(): Boolean = jobs.isNotEmpty()

  /**
   * Enfileira um download. Idempotente: retorna false se já há um job com o mesmo [jobId]. Se o arquivo
   * já existe no destino, o tamanho dele vira o progresso inicial do job.
   */
  fun enqueue(context: Context, spec: DownloadSpec): Boolean {
    // Check-then-put without a lock, so two simultaneous calls with one jobId can both pass.
    if (jobs.containsKey(spec.jobId)) return false
    val job = Job(spec)
    // Starts progress at the existing file length, e.g. a 5 MB partial file reports 5 MB before
    // any new data arrives.
    job.bytes = File(spec.filePath).let { if (it.exists()) it.length() else 0L }
    jobs[spec.jobId] = job
    queue.put(job)
    // Garante o processo de primeiro plano vivo enquanto houver download.
    startService(context, spec.jobId, spec.title)
    ensureWorker(context)
    return true
  }

  /** Cancela um download (ativo ou na fila) e apaga o arquivo parcial se [deleteFile]. */
  fun cancel(jobId: String, deleteFile: Boolean): Boolean {
    val job = jobs[jobId] ?: return false
    job.deleteOnCancel = deleteFile
    // Set before removal so the running download, or a worker that already took the job, sees the
    // flag.
    job.cancelled.set(true)
    // Se ainda não começou, some direto da fila.
    if (queue.remove(job)) {
      jobs.remove(jobId)
      if (deleteFile) File(job.spec.filePath).delete()
      emit(DownloadEvent.Cancelled(jobId))
    }
    return true
  }

  private fun ensureWorker(context: Context) {
    if (workerStarted) return
    workerStarted = true
    executor.execute {
      while (true) {
        val job = queue.take()
        // A job cancelled after take() but before run() ends as cancel() would end a queued one.
        if (job.cancelled.get()) {
          jobs.remove(job.spec.jobId)
          if (job.deleteOnCancel) File(job.spec.filePath).delete()
          emit(DownloadEvent.Cancelled(job.spec.jobId))
          DownloadService.requestStopIfIdle()
          continue
        }
        current = job
        run(job)
        current = null
        jobs.remove(job.spec.jobId)
        // Fila esvaziou (e não grava)? Encerra o serviço de primeiro plano p/ liberar o foreground.
        DownloadService.requestStopIfIdle()
      }
    }
  }

  private fun run(job: Job) {
    val spec = job.spec
    var lastBytes = job.bytes
    var lastTime = System.nanoTime()
    try {
      val result =
          downloader.download(spec.url, File(spec.filePath), job.cancelled) { bytes, total ->
            val now = System.nanoTime()
            // Milliseconds since the previous callback; bps = bytes delta × 1000 / dt, e.g. 2 MB
            // in 500 ms gives 4 MB/s.
            val dt = (now - lastTime) / 1_000_000
            val bps = if (dt > 0) ((bytes - lastBytes) * 1000) / dt else 0L
            lastBytes = bytes
            lastTime = now
            job.bytes = bytes
            job.totalBytes = total
            emit(DownloadEvent.Progress(spec.jobId, bytes, total, bps))
          }
      emit(DownloadEvent.Done(spec.jobId, result.bytes))
    } catch (e: DownloadCancelledException) {
      if (job.deleteOnCancel) File(spec.filePath).delete()
      emit(DownloadEvent.Cancelled(spec.jobId))
    } catch (e: Exception) {
      // A cancel can surface as a different exception such as a closed stream, so the flag decides
      // between Cancelled and Error.
      if (job.cancelled.get()) {
        if (job.deleteOnCancel) File(spec.filePath).delete()
        emit(DownloadEvent.Cancelled(spec.jobId))
      } else {
        emit(DownloadEvent.Error(spec.jobId, e.message ?: e.javaClass.simpleName))
      }
    }
  }

  private fun emit(e: DownloadEvent) {
    // Runs on the calling thread, the worker or the cancel() caller, and a throwing listener stops
    // the ones after it.
    listeners.forEach { it(e) }
  }

  /** Inicia o [DownloadService] (em primeiro plano a partir do Android 8). */
  internal fun startService(context: Context, jobId: String, title: String) {
    val intent = Intent(context, DownloadService::class.java)
        .putExtra(DownloadService.EXTRA_JOB_ID, jobId)
        .putExtra(DownloadService.EXTRA_TITLE, title)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // On Android 8 and later the service must call startForeground soon after this, which it
      // does in onCreate.
      context.startForegroundService(intent)
    } else {
      @Suppress("DEPRECATION")
      context.startService(intent)
    }
  }
}
