/*
 * Ends a suspended text-recognition wait when ML Kit fails: closes the recognizer and resumes with
 * an empty string, so the caller sees no exception.
 */
package com.example.myapplication

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.text.TextRecognizer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class RawTextFailureListener(
    private val recognizer: TextRecognizer,
    private val continuation: CancellableContinuation<String>
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        recognizer.close()
        if (continuation.isActive) continuation.resume("")
    }
}
