// Stand-in for ML Kit's InputImage (only the members this app calls): a bitmap and the
// clockwise rotation, in degrees, that turns it upright.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees % 90 == 0) { "rotationDegrees must be 0, 90, 180 or 270" }
            return InputImage(bitmap, ((rotationDegrees % 360) + 360) % 360)
        }
    }
}
