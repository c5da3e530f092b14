package com.daltanor.media

/** Destino de bytes escritos em blocos. */
fun interface ByteSink {
  /**
   * Writes the first len bytes of buf starting at index off; callers may reuse buf afterwards.
   */
  fun write(buf: ByteArray, off: Int, len: Int)
}
