/*
 * Runs the face detector module in Robolectric with a host that prints each event it sends to
 * JavaScript as "name data". It starts the module, mounts a camera view and lets the main looper
 * run for a second so the module can attach to that view. It then hands in three frames in turn:
 * two faces, one face turned 90 degrees, and none. It waits for each frame to close before moving
 * on, and finally stops the module.
 */
package com.obnevio.hrmmobile

import android.app.Activity
import android.graphics.Rect
import android.os.Looper.getMainLooper
import androidx.camera.core.LumaFrame
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.camera.ExpoCameraView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host's part, as a React Native app plays it: it prints each event that JavaScript would get. */
@RunWith(RobolectricTestRunner::class)
class FaceDetectorExample {
  @Test fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val context = ReactApplicationContext(activity.application)
    context.currentActivity = activity
    // The module reaches JavaScript through this hook.
    context.javaScript = { name, data -> println("$name $data") }
    val module = ZaffreFaceDetectorPackage().createNativeModules(context)
      .single { it.getName() == "ZaffreFaceDetector" } as ZaffreFaceDetectorModule
    module.start()
    val camera = ExpoCameraView(activity).also(activity::setContentView)
    val looper = shadowOf(getMainLooper())
    looper.idleFor(Duration.ofSeconds(1))
    for (frame in listOf(
      LumaFrame.of(640, 480, 0, Rect(100, 80, 260, 280), Rect(400, 120, 520, 260)),
      LumaFrame.of(640, 480, 90, Rect(200, 100, 360, 300)),
      LumaFrame.of(640, 480, 0),
    )) {
      camera.deliver(frame)
      // The frame is closed once the module is done with it. The loop sleeps and then runs the
      // main looper's queued tasks until that happens.
      while (!frame.closed) { Thread.sleep(5); looper.idle() }
      // The tests show that a frame 150 ms after the last one is dropped, so a 250 ms gap lets
      // every frame through.
      looper.idleFor(Duration.ofMillis(250))
    }
    module.stop()
    looper.idle()
  }
}
