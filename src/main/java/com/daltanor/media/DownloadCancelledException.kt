package com.daltanor.media

import java.io.IOException

/** Lançada quando o download é cancelado. */
class DownloadCancelledException : IOException("download cancelled")
