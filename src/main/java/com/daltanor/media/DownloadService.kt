/*
 * Foreground service that keeps one ongoing progress notification up while [DownloadManager] has
 * jobs or [RecordingManager] is recording, and stops itself once neither does. onCreate goes
 * foreground, registers one listener with both managers and publishes itself in instance;
 * onDestroy undoes all three. Progress events refresh the ongoing notification at a throttled
 * rate, while Done and Error post a separate dismissable one. Stopping goes through a delayed idle
 * check on the main looper, so work arriving during the delay keeps the service alive.
 */
package com.daltanor.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * Serviço em primeiro plano (uma notificação persistente de progresso). Mantém o app vivo enquanto há
 * downloads ou gravação. NÃO baixa nada sozinho: o progresso vem dos eventos da [DownloadManager] e da
 * [RecordingManager]. Para quando não há mais trabalho.
 */
class DownloadService : Service() {

  /**
   * Both managers are read when the check runs, not when it was scheduled, so a job enqueued
   * during the 400 ms delay cancels the stop.
   */
  private val idleCheck =
      Runnable {
        if (!DownloadManager.hasWork() && !RecordingManager.isRecording()) stopSelf()
      }
  private val main = Handler(Looper.getMainLooper())

  private val listener =
      { e: DownloadEvent ->
        when (e) {
          is DownloadEvent.Progress -> {
            val now = System.currentTimeMillis()
            // Throttles refreshes: with events at 0, 1000 and 1600 ms, the first and the 1600 ms
            // event update the notification and the 1000 ms one is dropped.
            if (now - lastNotifiedAt > 1500) {
              lastNotifiedAt = now
              notify(buildNotification(e.bytes, e.totalBytes))
            }
          }
          is DownloadEvent.Done -> notifyDone("Concluído: ${titleOf(e.jobId)}", NOTIFICATION_DONE_ID)
          is DownloadEvent.Error -> notifyDone("Falhou: ${titleOf(e.jobId)} — ${e.message}", NOTIFICATION_DONE_ID)
          else -> Unit // Cancelled não gera notificação.
        }
      }

  private var lastNotifiedAt = 0L

  /**
   * Filled from start intents in onStartCommand; a job whose intent never reached this instance
   * shows as "mídia".
   */
  private val titles = ConcurrentHashMap<String, String>()
  private fun titleOf(jobId: String): String = titles[jobId] ?: "mídia"

  override fun onCreate() {
    super.onCreate()
    createChannel()
    // Starting foreground right away in onCreate follows a startForegroundService call; a total of
    // -1 gives an indeterminate bar until progress arrives.
    startForegroundCompat(buildNotification(0, -1))
    DownloadManager.addListener(listener)
    RecordingManager.addListener(listener)
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A title is stored only when the intent carries both the job id and the title extras.
    intent?.getStringExtra(EXTRA_JOB_ID)?.let { id -> intent.getStringExtra(EXTRA_TITLE)?.let { titles[id] = it } }
    // Para se já estiver ocioso.
    if (!DownloadManager.hasWork() && !RecordingManager.isRecording()) stopSelf()
    else notify(buildNotification(0, -1))
    // Not sticky: if the system kills the service, it is not recreated with a null intent.
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    main.removeCallbacks(idleCheck)
    // The identity check keeps an older instance's destruction from clearing a newer live one.
    if (instance === this) instance = null
    DownloadManager.removeListener(listener)
    RecordingManager.removeListener(listener)
    super.onDestroy()
  }

  // Confirma a parada um instante depois; se chegou trabalho nesse meio-tempo, não para.
  private fun scheduleIdleCheck() {
    // Removing any pending check first collapses repeated requests into a single check 400 ms
    // after the last one.
    main.removeCallbacks(idleCheck)
    main.postDelayed(idleCheck, IDLE_STOP_DELAY_MS)
  }

  /**
   * Done and Error share NOTIFICATION_DONE_ID, so each result replaces the previous one rather
   * than stacking.
   */
  private fun notifyDone(text: String, id: Int) {
    val n =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("YA IPTV")
            .setContentText(text)
            .setAutoCancel(true)
            .build()
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, n)
  }

  private fun startForegroundCompat(n: Notification) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From API 29 the three-argument overload declares the data-sync foreground type.
      startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(NOTIFICATION_ID, n)
    }
  }

  private fun notify(n: Notification) {
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, n)
  }

  private fun buildNotification(bytes: Long, total: Long): Notification {
    val isRec = RecordingManager.isRecording()
    val title =
        if (isRec) "● Gravando: ${RecordingManager.currentTitle()}"
        else DownloadManager.currentTitle() ?: "Downloads"
    // Example: 52,428,800 of 209,715,200 bytes gives 25; a total of zero or below gives 0 and an
    // indeterminate bar.
    val percent = if (total > 0) ((bytes * 100) / total).toInt() else 0
    val text =
        if (isRec) {
          // Integer division in whole MiB, so 1,500,000 bytes shows as 1 MB.
          val mb = RecordingManager.currentBytes() / 1_048_576
          "${mb} MB" + if (DownloadManager.hasWork()) " · downloads na fila" else ""
        } else if (total > 0) {
          "$percent% · ${mb(bytes)} / ${mb(total)} MB"
        } else "Baixando…"
    return NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(title)
        .setContentText(text)
        .setProgress(100, percent, total <= 0)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()
  }

  private fun mb(b: Long) = b / 1_048_576

  private fun createChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels exist only from API 26; low importance posts without sound.
      val ch =
          NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }
  }

  companion object {
    const val CHANNEL_ID = "yaiptv.downloads"
    const val NOTIFICATION_ID = 4101
    const val NOTIFICATION_DONE_ID = 4102
    const val EXTRA_JOB_ID = "jobId"
    const val EXTRA_TITLE = "title"
    private const val IDLE_STOP_DELAY_MS = 400L

    /** Instância viva do serviço (se houver) — para pedir a parada programada. */
    @Volatile private var instance: DownloadService? = null

    /** Agenda a checagem de ociosidade (chamado pela [DownloadManager] após cada download terminar). */
    fun requestStopIfIdle() {
      // Does nothing when no service instance is alive.
      instance?.scheduleIdleCheck()
    }
  }
}
