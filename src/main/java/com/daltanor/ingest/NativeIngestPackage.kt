/*
 * Hands React Native the ingest bridge module: each createNativeModules call builds one new
 * NativeIngestModule on the given context, and the package adds no view managers.
 */
package com.daltanor.ingest

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [NativeIngestModule] with React Native; no view managers. */
class NativeIngestPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NativeIngestModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
