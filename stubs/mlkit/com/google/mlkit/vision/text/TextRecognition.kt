// Stand-in for ML Kit text recognition (only the members this app calls). ML Kit needs a
// device, so this recogniser runs Debian's tesseract instead: the bitmap, turned upright by its
// rotation, is written as PNG to a temp file and read by `tesseract <png> stdout -l spa tsv` on a
// background thread, in its tsv form; the Task completes with the words tesseract is confident
// of, or fails with the error.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer(options.tesseractLanguage)
}

private class TesseractRecognizer(private val language: String) : TextRecognizer {
    @Volatile private var closed = false

    override fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        if (closed) {
            source.setException(IllegalStateException("TextRecognizer is closed"))
            return source.task
        }
        // The bitmap is turned and written here, on the caller's thread, so the caller may reuse
        // or recycle it as soon as process() returns.
        val png: File
        try {
            png = writeUprightPng(image)
        } catch (e: Exception) {
            source.setException(e)
            return source.task
        }
        val worker = Thread({
            try {
                source.setResult(Text(runTesseract(png)))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                png.delete()
            }
        }, "tesseract-ocr")
        worker.isDaemon = true
        worker.start()
        return source.task
    }

    override fun close() {
        closed = true
    }

    private fun writeUprightPng(image: InputImage): File {
        val src = image.bitmap
        val upright = if (image.rotationDegrees == 0) src else {
            val matrix = Matrix()
            matrix.postRotate(image.rotationDegrees.toFloat())
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        }
        val file = File.createTempFile("ocr-", ".png")
        try {
            val written = file.outputStream().use { upright.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (!written) throw IOException("Bitmap.compress failed")
        } catch (e: Exception) {
            file.delete()
            throw e
        } finally {
            if (upright !== src) upright.recycle()
        }
        return file
    }

    private fun runTesseract(png: File): String {
        val builder = ProcessBuilder("tesseract", png.absolutePath, "stdout", "-l", language, "tsv")
        builder.environment()["OMP_THREAD_LIMIT"] = "1"
        builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = builder.start()
        process.outputStream.close()
        val out = process.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        val code = process.waitFor()
        if (code != 0) throw IOException("tesseract exited with code $code")
        return confidentWords(out)
    }

    // tsv columns: level page block par line word left top width height conf text. Only words
    // (level 5) read with confidence >= MIN_CONFIDENCE are kept, in their lines and order, as
    // ML Kit returns what it recognises, not guesses at unreadable marks.
    private fun confidentWords(tsv: String): String {
        val lines = LinkedHashMap<String, MutableList<String>>()
        for (row in tsv.lineSequence().drop(1)) {
            val cols = row.split('\t')
            if (cols.size < 12 || cols[0] != "5") continue
            val word = cols[11].trim()
            if (word.isEmpty() || (cols[10].toFloatOrNull() ?: -1f) < MIN_CONFIDENCE) continue
            lines.getOrPut(cols.subList(1, 5).joinToString(".")) { mutableListOf() }.add(word)
        }
        return lines.values.joinToString("\n") { it.joinToString(" ") }
    }

    private companion object {
        const val MIN_CONFIDENCE = 60f
    }
}
