/*
 * An IOException whose message is always the fixed text "fetch stopped".
 */
package com.daltanor.media

import java.io.IOException

class FetchStoppedException : IOException("fetch stopped")
