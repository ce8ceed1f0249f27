package com.obnevio.hrmmobile

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * On-device face detection (tracking + head-pose + eye-open) on the live expo-camera preview.
 *
 * How: start() finds expo-camera's own `ImageAnalysis` use case (via reflection) and sets this
 * module's analyzer on it. Results stream to JS as "facesDetected" in buffer-frame coordinates
 * (x pre-mirrored horizontally). Throttled to one frame per 200ms, and an event is sent even
 * for an empty list of faces.
 */
class ZaffreFaceDetectorModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "ZaffreFaceDetector"
    private const val EVENT_NAME = "facesDetected"

    // Private members of expo-camera's view, read via reflection. If they are renamed, the
    // lookup finds nothing and no analyzer is attached.
    private const val EXPO_CAMERA_VIEW = "expo.modules.camera.ExpoCameraView"
    private const val IMAGE_ANALYSIS_FIELD = "imageAnalysisUseCase"

    /**
     * The throttle lets at most about five frames per second reach the detector, since each
     * analyzed frame blocks the next 200ms.
     */
    private const val MIN_INTERVAL_MS = 200L
    /**
     * This is the smallest face ML Kit looks for, as a ratio of head width to image width, so
     * faces narrower than 15% of the frame are skipped.
     */
    private const val MIN_FACE_SIZE = 0.15f
    private const val ATTACH_POLL_MS = 1000L
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  private val running = AtomicBoolean(false)

  @Volatile private var detector: FaceDetector? = null
  @Volatile private var executor: ExecutorService? = null
  private var attachedAnalysis: ImageAnalysis? = null
  @Volatile private var lastAnalyzedAt = 0L

  override fun getName(): String = NAME

  // ── JS event channel ──────────────────────────────────────────────────────
  @ReactMethod fun addListener(eventName: String) { /* required by NativeEventEmitter */ }
  @ReactMethod fun removeListeners(count: Int) { /* required by NativeEventEmitter */ }

  // ── lifecycle ─────────────────────────────────────────────────────────────
  @ReactMethod
  fun start() {
    // compareAndSet makes repeated start() calls no-ops until stop() runs.
    if (!running.compareAndSet(false, true)) return
    try {
      detector = FaceDetection.getClient(buildOptions())
      executor = Executors.newSingleThreadExecutor()
    } catch (_: Throwable) {
      running.set(false)
      releaseWorkers()
      return
    }
    // Resetting to zero lets the first frame after start() pass the throttle, because
    // elapsedRealtime is far past 200ms.
    lastAnalyzedAt = 0L
    mainHandler.post(watchdog)
  }

  @ReactMethod
  fun stop() {
    // A stop() without a running start(), or a repeated stop(), does nothing.
    if (!running.compareAndSet(true, false)) return
    mainHandler.removeCallbacks(watchdog)
    // attachedAnalysis is only touched on the main looper, so the detach is posted there too.
    mainHandler.post {
      runCatching { attachedAnalysis?.clearAnalyzer() }
      attachedAnalysis = null
    }
    // Close the detector on the analysis executor.
    releaseWorkers()
  }

  override fun invalidate() {
    stop()
    super.invalidate()
  }

  private fun buildOptions(): FaceDetectorOptions =
    FaceDetectorOptions.Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
      .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
      .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
      .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
      .setMinFaceSize(MIN_FACE_SIZE)
      .enableTracking()
      .build()

  private fun releaseWorkers() {
    val exec = executor
    val det = detector
    executor = null
    detector = null
    if (exec != null) {
      try {
        // Closing the detector through the single-thread executor queues it behind any analysis
        // already queued. If execute is rejected, the detector is closed inline instead.
        exec.execute { runCatching { det?.close() } }
      } catch (_: Throwable) {
        runCatching { det?.close() }
      }
      // shutdown() still runs tasks that are already queued, including the close above.
      exec.shutdown()
    } else {
      runCatching { det?.close() }
    }
  }

  // ── attaching to expo-camera's ImageAnalysis ──────────────────────────────
  // The camera view may not be in the tree yet when start() is called. A main-looper
  // watchdog looks for the view and attaches whenever the use case instance changes.
  private val watchdog = object : Runnable {
    override fun run() {
      if (!running.get()) return
      // Any failure is swallowed so the poll is always rescheduled while running.
      try { syncAttachment() } catch (_: Throwable) { /* never break the loop */ }
      mainHandler.postDelayed(this, ATTACH_POLL_MS)
    }
  }

  private fun findExpoCameraView(): View? {
    val activity = reactApplicationContext.currentActivity ?: return null
    val decor = activity.window?.decorView ?: return null
    return findByClassName(decor, EXPO_CAMERA_VIEW)
  }

  private fun findByClassName(view: View, className: String): View? {
    // Walk the superclass chain too, so subclasses of the class also match.
    var c: Class<*>? = view.javaClass
    while (c != null) {
      if (c.name == className) return view
      c = c.superclass
    }
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        // The search is depth-first and returns the first matching view.
        findByClassName(view.getChildAt(i), className)?.let { return it }
      }
    }
    return null
  }

  private fun readImageAnalysis(cameraView: View): ImageAnalysis? {
    var c: Class<*>? = cameraView.javaClass
    while (c != null) {
      try {
        // getDeclaredField only sees fields declared on that exact class, so the loop walks up
        // through superclasses.
        val field = c.getDeclaredField(IMAGE_ANALYSIS_FIELD)
        field.isAccessible = true
        return field.get(cameraView) as? ImageAnalysis
      } catch (_: NoSuchFieldException) {
        c = c.superclass
      } catch (_: Throwable) {
        // Any other reflection failure yields null, and the next watchdog tick tries again.
        return null
      }
    }
    return null
  }

  private fun syncAttachment() {
    val cameraView = findExpoCameraView()
    val analysis = cameraView?.let { readImageAnalysis(it) }
    val current = attachedAnalysis
    // Use case instance changed or disappeared → detach from the old one and attach to the
    // new one, if any.
    if (analysis === current) return
    if (current != null) {
      runCatching { current.clearAnalyzer() }
      attachedAnalysis = null
    }
    val exec = executor
    // A new analyzer is attached only while running and while an executor exists to run it.
    if (exec != null && analysis != null && running.get()) {
      runCatching {
        analysis.setAnalyzer(exec, analyzer)
        attachedAnalysis = analysis
      }
    }
  }

  // ── per-frame analysis ────────────────────────────────────────────────────
  private val analyzer = ImageAnalysis.Analyzer { imageProxy -> analyze(imageProxy) }

  private fun analyze(imageProxy: ImageProxy) {
    val det = detector
    val mediaImage = imageProxy.image
    // Every path must close the ImageProxy. Otherwise CameraX stops delivering frames to the
    // analyzer.
    if (!running.get() || det == null || mediaImage == null) {
      imageProxy.close()
      return
    }
    val now = SystemClock.elapsedRealtime()
    if (now - lastAnalyzedAt < MIN_INTERVAL_MS) {
      imageProxy.close()
      return
    }
    lastAnalyzedAt = now

    val rotation = imageProxy.imageInfo.rotationDegrees
    // For example, a 640x480 buffer at 90 degrees is reported as frameWidth 480 and frameHeight
    // 640.
    val swapped = rotation == 90 || rotation == 270

    // Buffer dimensions after rotation (width and height swapped for 90/270 degrees).
    val frameWidth = if (swapped) imageProxy.height else imageProxy.width
    val frameHeight = if (swapped) imageProxy.width else imageProxy.height

    try {
      val input = InputImage.fromMediaImage(mediaImage, rotation)
      // The proxy stays open until detection completes, because the InputImage reads from its
      // media image. It is closed on success and failure alike.
      det.process(input)
        .addOnSuccessListener { faces -> emit(faces, frameWidth, frameHeight) }
        .addOnCompleteListener { imageProxy.close() }
    } catch (_: Throwable) {
      imageProxy.close()
    }
  }

  private fun emit(faces: List<Face>, frameWidth: Int, frameHeight: Int) {
    // Results that arrive after stop() or without an active React instance are dropped.
    if (!running.get() || !reactApplicationContext.hasActiveReactInstance()) return
    val facesArray = Arguments.createArray()
    for (face in faces) {
      val box = face.boundingBox
      val f = Arguments.createMap()
      // Pre-mirror x here (frameWidth - right == mirrored left).
      f.putDouble("x", (frameWidth - box.right).toDouble())
      f.putDouble("y", box.top.toDouble())
      f.putDouble("width", box.width().toDouble())
      f.putDouble("height", box.height().toDouble())
      f.putDouble("headEulerAngleY", face.headEulerAngleY.toDouble())
      f.putDouble("headEulerAngleX", face.headEulerAngleX.toDouble())
      f.putDouble("headEulerAngleZ", face.headEulerAngleZ.toDouble())
      // The eye probabilities and trackingId are left out of the map when they are null.
      face.leftEyeOpenProbability?.let { f.putDouble("leftEyeOpenProbability", it.toDouble()) }
      face.rightEyeOpenProbability?.let { f.putDouble("rightEyeOpenProbability", it.toDouble()) }
      face.trackingId?.let { f.putInt("trackingId", it) }
      facesArray.pushMap(f)
    }
    val payload = Arguments.createMap()
    payload.putArray("faces", facesArray)
    payload.putInt("frameWidth", frameWidth)
    payload.putInt("frameHeight", frameHeight)
    runCatching {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_NAME, payload)
    }
  }
}
