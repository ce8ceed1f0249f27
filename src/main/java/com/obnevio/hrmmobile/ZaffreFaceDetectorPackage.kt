/*
 * Gives the React Native host its native modules: a single ZaffreFaceDetectorModule built on the
 * given context, and no view managers.
 */
package com.obnevio.hrmmobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [ZaffreFaceDetectorModule] with the React Native host. */
class ZaffreFaceDetectorPackage : ReactPackage {
  /**
   * Each call builds a new module tied to the context passed in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ZaffreFaceDetectorModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
