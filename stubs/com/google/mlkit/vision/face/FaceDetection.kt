// Stand-in for ML Kit face detection (face-detection is not served here). Its rule: in the image's luma plane each
// distinct non-zero value marks one face, whose box is its pixels' bounding box in upright coordinates, as ML Kit
// reports boxes. It can't judge head pose or eyes: angles are 0 and eye-open probabilities null.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.TreeMap

class FaceDetectorOptions private constructor(val minFaceSize: Float, val isTrackingEnabled: Boolean) {
  class Builder {
    private var minFaceSize = 0.1f
    private var trackingEnabled = false

    fun setPerformanceMode(mode: Int) = this
    fun setClassificationMode(mode: Int) = this
    fun setLandmarkMode(mode: Int) = this
    fun setContourMode(mode: Int) = this
    fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
    fun enableTracking() = apply { trackingEnabled = true }
    fun build() = FaceDetectorOptions(minFaceSize, trackingEnabled)
  }

  companion object {
    const val PERFORMANCE_MODE_FAST = 1
    const val CLASSIFICATION_MODE_ALL = 2
    const val LANDMARK_MODE_NONE = 1
    const val CONTOUR_MODE_NONE = 1
  }
}

class Face(val boundingBox: Rect, val trackingId: Int?) {
  val headEulerAngleX = 0f
  val headEulerAngleY = 0f
  val headEulerAngleZ = 0f
  val leftEyeOpenProbability: Float? = null
  val rightEyeOpenProbability: Float? = null
}

object FaceDetection {
  fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetector(private val options: FaceDetectorOptions) {
  fun process(image: InputImage): Task<List<Face>> =
    try {
      Tasks.forResult(detect(image))
    } catch (e: Exception) {
      Tasks.forException(e)
    }

  /** It holds nothing to free. */
  fun close() {}

  private fun detect(input: InputImage): List<Face> {
    val image = input.mediaImage
    val (w, h) = image.width to image.height
    val plane = image.planes[0]
    val buffer = plane.buffer
    val boxes = TreeMap<Int, Rect>()
    for (y in 0 until h) for (x in 0 until w) {
      val luma = buffer.get(y * plane.rowStride + x).toInt() and 0xFF
      if (luma != 0) boxes.getOrPut(luma) { Rect() }.union(x, y, x + 1, y + 1)
    }
    val uprightWidth = if (input.rotationDegrees % 180 == 0) w else h
    return boxes.mapNotNull { (luma, b) ->
      val box = when (input.rotationDegrees) {
        0 -> b
        90 -> Rect(h - b.bottom, b.left, h - b.top, b.right)
        180 -> Rect(w - b.right, h - b.bottom, w - b.left, h - b.top)
        else -> Rect(b.top, w - b.right, b.bottom, w - b.left)
      }
      if (box.width() < options.minFaceSize * uprightWidth) null
      else Face(box, if (options.isTrackingEnabled) luma else null)
    }
  }
}
