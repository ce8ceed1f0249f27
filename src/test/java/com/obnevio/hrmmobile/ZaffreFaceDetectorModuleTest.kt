package com.obnevio.hrmmobile

import android.app.Activity
import android.graphics.Rect
import android.os.Looper.getMainLooper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.LumaFrame
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.camera.ExpoCameraView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZaffreFaceDetectorModuleTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own activity, event list and
   * module.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val events = mutableListOf<String>()
  private val context = ReactApplicationContext(activity.application).apply {
    currentActivity = activity
    javaScript = { name, data -> events += "$name $data" }
  }
  private val modules = ZaffreFaceDetectorPackage().createNativeModules(context)
  private val module = modules.single() as ZaffreFaceDetectorModule
  private val looper = shadowOf(getMainLooper())

  private fun mount() = ExpoCameraView(activity).also(activity::setContentView)

  /** Starts the module, mounts a camera and lets the watchdog attach. */
  private fun startOnCamera(): ExpoCameraView {
    module.start()
    return mount().also { looper.idleFor(Duration.ofSeconds(1)) }
  }

  /**
   * Reflection fetches the view's private use case so that a test can later deliver to it after
   * the view has replaced it.
   */
  private fun useCase(camera: ExpoCameraView) = ExpoCameraView::class.java.getDeclaredField("imageAnalysisUseCase")
    .apply { isAccessible = true }.get(camera) as ImageAnalysis

  /** Hands a frame in and runs the main looper until the frame is closed. */
  private fun send(frame: LumaFrame, camera: (LumaFrame) -> Unit): LumaFrame {
    camera(frame)
    // Polls up to 400 times at 5 ms, about two seconds, and returns even if the frame is still
    // open; callers that need it closed assert that.
    repeat(400) { if (!frame.closed) { Thread.sleep(5); looper.idle() } }
    return frame
  }

  /**
   * The face is 20 wide, above 0.15 × 100 = 15, so it is reported; its mirrored x is 100 − 30 =
   * 70, as in FACE.
   */
  private fun face() = LumaFrame.of(100, 60, 0, Rect(10, 5, 30, 35))

  @Test fun packageRegistersTheModuleByName() {
    assertEquals(listOf("ZaffreFaceDetector"), modules.map { it.getName() })
  }

  @Test fun startAttachesToTheMountedCameraAndAnewToARemountedOne() {
    val first = startOnCamera()
    val old = useCase(first)
    send(face(), first::deliver)
    val second = mount()
    looper.idleFor(Duration.ofSeconds(1))
    // A frame given to the first view's old use case is still closed but adds no event, so the
    // list keeps just two.
    assertTrue(send(face(), old::deliver).closed)
    // Waits 250 ms after the previous frame so that the next one is not dropped as too soon.
    looper.idleFor(Duration.ofMillis(250))
    send(face(), second::deliver)
    assertEquals(listOf(ONE_FACE, ONE_FACE), events)
  }

  @Test fun facesReachJavaScriptMirroredWithTheFrameSize() {
    val camera = startOnCamera()
    // The third face is narrower than 0.15 of the frame.
    send(LumaFrame.of(100, 60, 0, Rect(10, 5, 30, 35), Rect(60, 20, 90, 50), Rect(0, 0, 10, 10)), camera::deliver)
    assertEquals(listOf("facesDetected {faces=[{$FACE, trackingId=1}, {x=10.0, y=20.0, width=30.0, height=30.0, " +
      "$ANGLES, trackingId=2}], frameWidth=100, frameHeight=60}"), events)
  }

  @Test fun stopDetachesAndEndsTheWatchdog() {
    val camera = startOnCamera()
    module.stop()
    looper.idle()
    // With no task scheduled on the main looper, the periodic attach check has ended.
    assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    assertTrue(send(face(), camera::deliver).closed)
    assertEquals(emptyList<String>(), events)
  }

  @Test fun rotatedFramesSwapTheSizeAndEmptyFramesStillSend() {
    val camera = startOnCamera()
    // Turned 90 degrees, the box becomes (60−25, 10, 60−5, 30) = (35, 10, 55, 30); mirrored in the
    // upright width of 60 that gives x = 60 − 55 = 5.
    send(LumaFrame.of(100, 60, 90, Rect(10, 5, 30, 25)), camera::deliver)
    looper.idleFor(Duration.ofMillis(250))
    send(LumaFrame.of(100, 60, 0), camera::deliver)
    assertEquals(listOf(
      "facesDetected {faces=[{x=5.0, y=10.0, width=20.0, height=20.0, $ANGLES, trackingId=1}], frameWidth=60, frameHeight=100}",
      "facesDetected {faces=[], frameWidth=100, frameHeight=60}"), events)
  }

  @Test fun skippedAndFailedFramesAreClosedAndSendNothing() {
    val camera = startOnCamera()
    send(face(), camera::deliver)
    // Only 150 ms after the last frame, so the next one sends no event.
    looper.idleFor(Duration.ofMillis(150))
    val throttled = send(face(), camera::deliver)
    looper.idleFor(Duration.ofMillis(250))
    // A rotation of 45 is rejected when the input image is built.
    val badRotation = send(LumaFrame.of(100, 60, 45), camera::deliver)
    looper.idleFor(Duration.ofMillis(250))
    // Ten bytes is far less than 100 × 60, so reading the pixels fails.
    val shortBuffer = send(LumaFrame(100, 60, ByteArray(10)), camera::deliver)
    assertTrue(throttled.closed && badRotation.closed && shortBuffer.closed)
    assertEquals(listOf(ONE_FACE), events)
  }

  @Test fun resultsArrivingAfterStopAreDropped() {
    val camera = startOnCamera()
    val frame = face()
    camera.deliver(frame)
    // Waits until the main looper has a task queued, then stops the module before that task runs.
    repeat(400) { if (looper.isIdle) Thread.sleep(5) }
    module.stop()
    looper.idle()
    assertTrue(frame.closed)
    assertEquals(emptyList<String>(), events)
  }

  @Test fun secondStartAndStopWithoutStartChangeNothing() {
    module.stop()
    val camera = startOnCamera()
    send(face(), camera::deliver)
    module.start()
    // After 100 ms the next frame is still too soon; the single event shows that the second start
    // did not reset that gap.
    looper.idleFor(Duration.ofMillis(100))
    send(face(), camera::deliver)
    assertEquals(listOf(ONE_FACE), events)
  }

  private companion object {
    const val ANGLES = "headEulerAngleY=0.0, headEulerAngleX=0.0, headEulerAngleZ=0.0"
    const val FACE = "x=70.0, y=5.0, width=20.0, height=30.0, $ANGLES"
    const val ONE_FACE = "facesDetected {faces=[{$FACE, trackingId=1}], frameWidth=100, frameHeight=60}"
  }
}
