/*
 * Applies transform gestures to three caller-owned states. Scale is multiplied by each gesture's
 * zoom factor, and each pan is added to the offsets. Rotation and the gesture centroid are
 * ignored.
 */
package com.example.myapplication

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// ─── Fullscreen zoom/pan detector ─────────────────────────────────────────────

suspend fun PointerInputScope.detectFullscreenZoomAndPan(
    zScale: MutableState<Float>,
    zOffsetX: MutableState<Float>,
    zOffsetY: MutableState<Float>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        zScale.value = (zScale.value * zoom).coerceIn(0.5f, 6f)
        // The pan is scaled by the already-updated zoom, so a 10 px drag at scale 2 moves the
        // offset by 20.
        zOffsetX.value += pan.x * zScale.value
        zOffsetY.value += pan.y * zScale.value
    }
}
