// Stand-in for ML Kit's recognised Text (only the member this app calls): the whole text.
package com.google.mlkit.vision.text

class Text(val text: String)
