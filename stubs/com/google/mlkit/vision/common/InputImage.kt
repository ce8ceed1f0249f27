// Stand-in for ML Kit's InputImage (vision-common): the real fromMediaImage needs ML Kit's runtime, which only an
// app's merged manifest registers.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
  companion object {
    fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
      require(rotationDegrees in listOf(0, 90, 180, 270)) { "Invalid rotation: $rotationDegrees" }
      return InputImage(image, rotationDegrees)
    }
  }
}
