package com.daltanor.media

import java.io.IOException

/** Sinaliza uma gravação interrompida por pedido de parada. */
class RecordingStoppedException : IOException("recording stopped")
