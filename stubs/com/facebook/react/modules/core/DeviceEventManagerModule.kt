// Stand-in for React Native's DeviceEventManagerModule (react-android): the JavaScript module for device events.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
