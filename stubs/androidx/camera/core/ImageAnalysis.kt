// Stand-in for CameraX's camera-core: the ImageAnalysis use case and the frames that a bound camera device hands it.
// The real one gets frames only from a camera device, which these machines lack, and takes none handed in.
package androidx.camera.core

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class ImageAnalysis {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  @Volatile private var analyzing: Pair<Executor, Analyzer>? = null

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) { analyzing = executor to analyzer }

  fun clearAnalyzer() { analyzing = null }

  /** The camera device's side: a frame runs the analyzer on its executor, or is closed when none is set. */
  fun deliver(frame: ImageProxy) {
    val (executor, analyzer) = analyzing ?: return frame.close()
    executor.execute { analyzer.analyze(frame) }
  }
}

interface ImageInfo {
  val rotationDegrees: Int
}

interface ImageProxy {
  val image: Image?
  val imageInfo: ImageInfo
  val width: Int
  val height: Int
  fun close()
}

/** A camera frame over an Image with one luma plane, a byte a pixel, row by row. */
class LumaFrame(override val width: Int, override val height: Int, luma: ByteArray, rotation: Int = 0) : ImageProxy {
  @Volatile var closed = false
    private set

  override val imageInfo = object : ImageInfo {
    override val rotationDegrees = rotation
  }

  private val plane = object : Image.Plane() {
    override fun getRowStride() = width
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
  }

  override val image: Image = object : Image() {
    override fun getFormat() = ImageFormat.Y8
    override fun getWidth() = this@LumaFrame.width
    override fun getHeight() = this@LumaFrame.height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf(plane)
    override fun close() {}
  }

  override fun close() { closed = true }

  companion object {
    /** A frame on black with each face a rectangle of its own luma: 1 for the first, 2 for the next, and so on. */
    fun of(width: Int, height: Int, rotation: Int, vararg faces: Rect): LumaFrame {
      val luma = ByteArray(width * height)
      faces.forEachIndexed { i, face ->
        for (y in face.top until face.bottom) luma.fill((i + 1).toByte(), y * width + face.left, y * width + face.right)
      }
      return LumaFrame(width, height, luma, rotation)
    }
  }
}
