// Stand-in for React Native's bridge (react-android): the module base class, its context and the values sent to
// JavaScript. The real Arguments makes native maps that load libreactnative.so, built for Android devices only; these
// are plain collections that the JavaScript side reads.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

annotation class ReactMethod

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** The activity in front, set by the host. */
  var currentActivity: Activity? = null

  /** The JavaScript side of the running React instance, given by the host: it gets each event's name and data. */
  var javaScript: ((String, Any?) -> Unit)? = null

  fun hasActiveReactInstance() = javaScript != null

  fun <T> getJSModule(type: Class<T>): T =
    type.cast(RCTDeviceEventEmitter { name, data -> checkNotNull(javaScript) { "No React instance" }(name, data) })
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putDouble(key: String, value: Double) { put(key, value) }
  fun putInt(key: String, value: Int) { put(key, value) }
  fun putArray(key: String, value: WritableArray) { put(key, value) }
}

class WritableArray : ArrayList<WritableMap>() {
  fun pushMap(map: WritableMap) { add(map) }
}

object Arguments {
  fun createMap() = WritableMap()
  fun createArray() = WritableArray()
}
