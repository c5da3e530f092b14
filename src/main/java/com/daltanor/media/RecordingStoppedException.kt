package com.daltanor.media

import java.io.IOException

/** Sinaliza uma gravaĂ§ĂŁo interrompida por pedido de parada. */
class RecordingStoppedException : IOException("recording stopped")
