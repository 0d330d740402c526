// Stand-in for ML Kit's Latin-script TextRecognizerOptions (only DEFAULT_OPTIONS is called).
// The stand-in recogniser reads Spanish text with tesseract's "spa" model.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(val tesseractLanguage: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("spa")
    }
}
