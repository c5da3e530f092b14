package com.daltanor.ingest

import com.daltanor.JsHost
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What each ingest job test starts from: an upstream server, the JS host, the module, the catalog. */
@RunWith(RobolectricTestRunner::class)
abstract class IngestFixture {
    protected val server = MockWebServer().apply { start() }
    protected val host = JsHost()
    protected val ingest: NativeIngestModule = host.module(NativeIngestPackage())
    /**
     * Lazy, so the database opens only when a test first reads it, using the same application as
     * JsHost's default base.
     */
    protected val db by lazy { CatalogDb(RuntimeEnvironment.getApplication()).readableDatabase }

    @After fun stop() = server.shutdown()
}
