// Stand-in for expo-camera's ExpoCameraView (npm Kotlin sources that need Android's Gradle build and a camera): the
// camera starts when the view is attached to a window, with a new ImageAnalysis use case, and stops when detached.
package expo.modules.camera

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

class ExpoCameraView(context: Context) : FrameLayout(context) {
  private var imageAnalysisUseCase: ImageAnalysis? = null

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    imageAnalysisUseCase = ImageAnalysis()
  }

  override fun onDetachedFromWindow() {
    imageAnalysisUseCase = null
    super.onDetachedFromWindow()
  }

  /** The camera hands a frame to its use case; with the camera stopped, the frame is closed. */
  fun deliver(frame: ImageProxy) = imageAnalysisUseCase?.deliver(frame) ?: frame.close()
}
