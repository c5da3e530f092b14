package com.daltanor.media

/** Eventos de download emitidos aos ouvintes (podem vir de threads diferentes da main). */
sealed class DownloadEvent(val jobId: String) {
  /**
   * totalBytes is -1 when the size is unknown; bytesPerSecond is 0 when no time has passed since
   * the previous report.
   */
  class Progress(
      jobId: String,
      val bytes: Long,
      val totalBytes: Long,
      val bytesPerSecond: Long,
  ) : DownloadEvent(jobId)

  class Done(jobId: String, val bytes: Long) : DownloadEvent(jobId)

  /**
   * message falls back to the exception's simple class name when it has no message.
   */
  class Error(jobId: String, val message: String) : DownloadEvent(jobId)

  class Cancelled(jobId: String) : DownloadEvent(jobId)
}
