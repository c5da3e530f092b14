/*
 * Hosts the React Native root component "DaltaNor" in an activity, rendering through Fabric only
 * when the new-architecture entry point enables it.
 */
package com.daltanor

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "DaltaNor"

  /**
   * The delegate reads mainComponentName, so it loads the component named above.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
