// React Native's Gradle plugin generates this entry point in a Gradle build; this Maven build has
// no such step, so the project holds it.
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

object ReactNativeApplicationEntryPoint {
    /** Loads React Native's native libraries (merged-library mapping), then the new architecture. */
    @JvmStatic
    fun loadReactNative(context: Context) {
        // SoLoader must be initialised with the merged-library mapping before load(), because the
        // new-architecture libraries are loaded through it.
        SoLoader.init(context, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
    }
}
