/*
 * Hands React Native the media bridge module: each createNativeModules call builds one new
 * NativeMediaModule on the given context, and the package adds no view managers.
 */
package com.daltanor.media

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [NativeMediaModule] with React Native; no view managers. */
class NativeMediaPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NativeMediaModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
