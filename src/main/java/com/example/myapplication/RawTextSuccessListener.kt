/*
 * On success, closes the recognizer and resumes the waiting coroutine with the recognized text,
 * unless it was cancelled or already resumed.
 */
package com.example.myapplication

import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class RawTextSuccessListener(
    private val recognizer: TextRecognizer,
    private val continuation: CancellableContinuation<String>
) : Function1<Text, Unit> {
    override fun invoke(text: Text) {
        recognizer.close()
        if (continuation.isActive) continuation.resume(text.text)
    }
}
