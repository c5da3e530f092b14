/*
 * Checks, through the test JS host, that each package yields exactly one module with the expected
 * bridge name, and that the ingest package yields no view managers.
 */
package com.daltanor

import com.daltanor.ingest.NativeIngestPackage
import com.daltanor.media.NativeMediaPackage
import com.facebook.react.bridge.NativeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackagesTest {
    @Test
    fun packagesGiveTheBridgeModules() {
        val host = JsHost()
        // module() fails unless the package creates exactly one module.
        assertEquals("NativeIngest", host.module<NativeModule>(NativeIngestPackage()).name)
        assertEquals("NativeMedia", host.module<NativeModule>(NativeMediaPackage()).name)
        assertTrue(NativeIngestPackage().createViewManagers(host).isEmpty())
    }
}
