package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.widget.Toast
import androidx.activity.ComponentActivity
import org.json.JSONArray
import kotlin.math.max

class OcrActivity : ComponentActivity() {

    private fun buildCompositeFromStoredSections() {
        val stored = loadSectionTexts().toMutableMap()
        val generalText = stored["general"].orEmpty()
        if (generalText.isNotBlank()) {
            // Sections inferred from the general text only fill keys that are missing or blank, so
            // a section captured on its own always wins over the inferred one.
            val inferred = refineSectionBoundaries(inferSectionsFromGeneral(generalText))
            inferred.forEach { (key, value) ->
                val existing = stored[key].orEmpty()
                if (existing.isBlank() && value.isNotBlank()) {
                    stored[key] = value
                }
            }
        }

        // Boundaries are refined again on the merged map, and blank sections are dropped before
        // the empty check, so a map with only blank values counts as no capture.
        val clean = refineSectionBoundaries(stored)
            .mapNotNull { (key, value) -> if (value.isBlank()) null else key to value }
            .toMap()
        if (clean.isEmpty()) {
            writeOcrLog("Composicion A4 omitida: no hay secciones capturadas")
            Toast.makeText(this, "Primero captura al menos una seccion", Toast.LENGTH_SHORT).show()
            return
        }

        val composite = buildCompositeText(clean)
        val structured = localExtractFields(composite).apply {
            put("capture_mode", "a4-multi")
            put("captured_sections", JSONArray(clean.keys.toList()))
        }

        saveLastOcrText(composite)
        saveLastExtractionResult(structured.toString())

        persistSuggestedSection("general")
        writeOcrLog("Composicion A4 aplicada con ${clean.size} secciones")
        Toast.makeText(this, "Composicion A4 aplicada", Toast.LENGTH_SHORT).show()
    }

    private fun scoreOcrText(text: String): Int {
        // Any non-blank text scores at least 1, so blank output always ranks below real text.
        if (text.isBlank()) return -1
        val lengthScore = text.length
        val digitScore = Regex("\\d").findAll(text).count() * 3
        val keywordScore = listOf("RUC", "TOTAL", "SUBTOTAL", "FACTURA", "BOLETA", "FECHA")
            .sumOf { key -> if (text.contains(key, ignoreCase = true)) 25 else 0 }
        return lengthScore + digitScore + keywordScore
    }

    private fun scaleBitmapForMaxDimension(src: Bitmap, maxDim: Int): Bitmap {
        val width = src.width
        val height = src.height
        val largestSide = max(width, height)
        // Returns the same instance when no scaling is needed.
        if (largestSide <= maxDim) return src

        // Example: 4000x3000 with maxDim 2000 gives ratio 0.5 and 2000x1500.
        val ratio = maxDim.toFloat() / largestSide
        // Keeps a very thin image from rounding to a zero side.
        val targetWidth = (width * ratio).toInt().coerceAtLeast(1)
        val targetHeight = (height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
    }

    private fun preprocessBitmapForText(src: Bitmap): Bitmap {
        val gray = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val gCanvas = Canvas(gray)
        val gPaint = Paint()
        val gMatrix = ColorMatrix().apply { setSaturation(0f) }
        gPaint.colorFilter = ColorMatrixColorFilter(gMatrix)
        gCanvas.drawBitmap(src, 0f, 0f, gPaint)

        val contrasted = Bitmap.createBitmap(gray.width, gray.height, Bitmap.Config.ARGB_8888)
        val cCanvas = Canvas(contrasted)
        val cPaint = Paint()
        val contrast = 1.25f
        // Equals (1 - 1.25) * 127.5, so mid-gray 127.5 stays fixed while darker and lighter values
        // spread away from it.
        val brightness = -31.875f
        val contrastMatrix = ColorMatrix(
            floatArrayOf(
                contrast, 0f, 0f, 0f, brightness,
                0f, contrast, 0f, 0f, brightness,
                0f, 0f, contrast, 0f, brightness,
                0f, 0f, 0f, 1f, 0f
            )
        )
        cPaint.colorFilter = ColorMatrixColorFilter(contrastMatrix)
        cCanvas.drawBitmap(gray, 0f, 0f, cPaint)
        return contrasted
    }

    private fun preprocessBitmapForTextStrong(src: Bitmap): Bitmap {
        val base = preprocessBitmapForText(src)
        val out = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint()
        val contrast = 1.45f
        // For 1.45 this is -57.375, again keeping 127.5 fixed; it is applied to the already
        // contrasted image, so the two stretches compound.
        val brightness = (1f - contrast) * 127.5f
        val matrix = ColorMatrix(
            floatArrayOf(
                contrast, 0f, 0f, 0f, brightness,
                0f, contrast, 0f, 0f, brightness,
                0f, 0f, contrast, 0f, brightness,
                0f, 0f, 0f, 1f, 0f
            )
        )
        paint.colorFilter = ColorMatrixColorFilter(matrix)
        canvas.drawBitmap(base, 0f, 0f, paint)
        return out
    }

    // Three overlapping strips along the longer side, each tried upright and rotated 180 degrees.
    private fun buildAdaptiveCropCandidates(source: Bitmap): List<OcrCandidate> {
        val out = mutableListOf<OcrCandidate>()
        val w = source.width
        val h = source.height
        // Images under 400 px on either side get no crop candidates.
        if (w < 400 || h < 400) return out

        if (w >= h) {
            // Example: w = 1200 gives third 400, overlap 60, starts 0, 340, 740 and widths 460
            // each.
            val third = (w / 3).coerceAtLeast(1)
            val overlap = (third * 0.15f).toInt()
            val starts = listOf(
                0,
                (third - overlap).coerceAtLeast(0),
                (third * 2 - overlap).coerceAtLeast(0)
            )
            // The last strip runs to the edge, so the remainder of the integer division is never
            // cut off.
            val targetWidths = listOf(third + overlap, third + overlap, w - starts[2])

            starts.forEachIndexed { slot, startX ->
                var cropW = targetWidths[slot]
                if (startX + cropW > w) cropW = w - startX
                if (cropW < 1) cropW = 1
                val crop = Bitmap.createBitmap(source, startX, 0, cropW, h)
                // Both rotations share the same crop bitmap.
                out += OcrCandidate("cropH$slot", crop, 0)
                out += OcrCandidate("cropH$slot", crop, 180)
            }
        } else {
            val third = (h / 3).coerceAtLeast(1)
            val overlap = (third * 0.15f).toInt()
            val starts = listOf(
                0,
                (third - overlap).coerceAtLeast(0),
                (third * 2 - overlap).coerceAtLeast(0)
            )
            val targetHeights = listOf(third + overlap, third + overlap, h - starts[2])

            starts.forEachIndexed { slot, startY ->
                var cropH = targetHeights[slot]
                if (startY + cropH > h) cropH = h - startY
                if (cropH < 1) cropH = 1
                val crop = Bitmap.createBitmap(source, 0, startY, w, cropH)
                out += OcrCandidate("cropV$slot", crop, 0)
                out += OcrCandidate("cropV$slot", crop, 180)
            }
        }

        return out
    }

    private fun limpiarTextoOcr(texto: String): String {
        // Uppercasing first means the replacements below only need uppercase forms.
        var t = texto.uppercase()

        t = t.replace("Á", "A")
        t = t.replace("É", "E")
        t = t.replace("Í", "I")
        t = t.replace("Ó", "O")
        t = t.replace("Ú", "U")
        t = t.replace("Ñ", "N")

        t = t.replace("D.OO", "0.00")
        t = t.replace("D.00", "0.00")
        t = t.replace("D00", "000")
        t = t.replace("O.OO", "0.00")
        t = t.replace("O.00", "0.00")
        t = t.replace("OOO", "000")

        t = t.replace("AREOUIPA", "AREQUIPA")
        t = t.replace("INTEROCEANICA", "INTEROCEANICA")
        t = t.replace("PAQAR", "PAGAR")
        t = t.replace("PAGAR", "PAGAR")

        t = t.replace("\r", "\n")
        t = t.replace("\t", " ")
        t = t.replace(Regex("\\s+"), " ")
        t = t.replace(Regex("\n{2,}"), "\n")

        return t.trim()
    }
}
