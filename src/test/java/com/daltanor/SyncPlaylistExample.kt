package com.daltanor

import com.daltanor.ingest.NativeIngestModule
import com.daltanor.ingest.NativeIngestPackage
import com.daltanor.media.NativeMediaModule
import com.daltanor.media.NativeMediaPackage
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The JS host's part and no more: takes both modules from their packages, syncs the playlist at
 * -Durl=... and prints the summary and the catalog. Run it with
 * `mvn -B test -Dtest=SyncPlaylistExample -Durl=http://127.0.0.1:8000/list.m3u`.
 */
@RunWith(RobolectricTestRunner::class)
class SyncPlaylistExample {
    @Test
    fun syncPlaylist() {
        // Fails at once unless -Durl is given.
        val url = System.getProperty("url") ?: error("pass -Durl=<playlist URL>")
        val host = JsHost()
        val ingest: NativeIngestModule = host.module(NativeIngestPackage())
        val media: NativeMediaModule = host.module(NativeMediaPackage())
        println("modules: ${ingest.name}, ${media.name}")
        val sync = JsPromise()
        ingest.syncPlaylist(JavaOnlyMap.of("providerId", 1.0, "providerName", "Exemplo", "url", url), sync)
        // Allows ten minutes for a large real playlist, where the default wait is 20 seconds.
        sync.await(600)
        // On rejection the value is null, so the code and message are printed instead.
        println("syncPlaylist -> " + (sync.value ?: "rejected ${sync.code}: ${sync.message}"))
        val summary = JsPromise()
        // Null params ask for the summary over all providers.
        ingest.query("catalogSummary", null, summary)
        println("catalogSummary -> " + summary.await().value)
    }
}
