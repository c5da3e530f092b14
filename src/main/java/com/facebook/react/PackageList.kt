// React Native's Gradle plugin generates this class (the auto-linked packages) in a Gradle build;
// this Maven build has no such step, so the project holds it. No community package is linked, so
// the list holds React Native's own MainReactPackage only.
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainPackageConfig
import com.facebook.react.shell.MainReactPackage

/**
 * mainPackageConfig goes to MainReactPackage unchanged; null is also that constructor's default.
 */
class PackageList(
    private val application: Application,
    private val mainPackageConfig: MainPackageConfig? = null,
) {
    /** A new mutable list on every call, so the caller can add its own packages to it. */
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage(mainPackageConfig))
}
