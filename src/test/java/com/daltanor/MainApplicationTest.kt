package com.daltanor

import android.content.Context
import android.content.ContextWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    /** The app's own start code (image pipeline, package list) runs; only React Native's native library is out of reach. */
    @Test
    fun reactHostRunsUpToReactNativesNativeLibrary() {
        val app = MainApplication()
        // attachBaseContext is protected, so reflection attaches the test application as base
        // context, as the framework does before onCreate.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }
            .invoke(app, RuntimeEnvironment.getApplication())
        try {
            app.reactHost
            fail("reactHost built without React Native's native runtime")
        } catch (e: UnsatisfiedLinkError) {
            // Failing on the rninstance library shows that the start code before it ran.
            assertTrue(e.message, e.message.orEmpty().contains("rninstance"))
        }
    }
}
