package com.example.myapplication

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.Locale

// This file shows part of the class OcrActivity: it runs on-device text recognition over
// rotated and preprocessed image candidates, keeps the best-scoring text, and saves or
// loads the texts of each document section.
// Members of the class used here but declared in other parts:
//   private fun scoreOcrText(text: String): Int
//   private fun preprocessBitmapForText(src: Bitmap): Bitmap
//   private fun preprocessBitmapForTextStrong(src: Bitmap): Bitmap
//   private fun buildAdaptiveCropCandidates(source: Bitmap): List<OcrCandidate>
//   private fun simplifyForMatch(value: String): String
//   private fun writeOcrLog(text: String)
//   private class OcrCandidate
class OcrActivity : ComponentActivity() {

  private val client = OkHttpClient()

  private val prefsName: String
  private val a4SectionsKey: String
  private val a4Sections: List<String>

  private fun runOnDeviceOcrAndSave(bmp: Bitmap, onComplete: (String) -> Unit) {
    try {
      val processed = preprocessBitmapForText(bmp)
      val processedStrong = preprocessBitmapForTextStrong(bmp)
      val candidates = ArrayList<OcrCandidate>()
      val baseRotations = listOf(0, 90, 180, 270)
      baseRotations.forEach { rot -> candidates.add(OcrCandidate("orig", bmp, rot)) }
      baseRotations.forEach { rot -> candidates.add(OcrCandidate("", processed, rot)) }
      baseRotations.forEach { rot -> candidates.add(OcrCandidate("strong", processedStrong, rot)) }
      candidates.addAll(buildAdaptiveCropCandidates(processed))
      candidates.addAll(buildAdaptiveCropCandidates(processedStrong))

      val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

      runMlkitCandidates(recognizer, candidates, 0, "", -1, "", onComplete)
    } catch (e: Exception) {
      writeOcrLog("runOnDeviceOcrAndSave error: ${e.message}")
      onComplete("")
    }
  }

  // Recognizes the candidates one after another and finally passes on the text with the highest score.
  private fun runMlkitCandidates(
          recognizer: TextRecognizer,
          candidates: List<OcrCandidate>,
          index: Int,
          bestText: String,
          bestScore: Int,
          bestLabel: String,
          onComplete: (String) -> Unit
  ) {
    if (index >= candidates.size) {
      onComplete(bestText)
      return
    }
    val candidate = candidates[index]
    val image = InputImage.fromBitmap(candidate.bitmap, candidate.rotation)
    recognizer
            .process(image)
            .addOnSuccessListener { out ->
              val text = out.text ?: ""
              val score = scoreOcrText(text)
              val shouldReplace = score > bestScore
              runMlkitCandidates(
                      recognizer,
                      candidates,
                      index + 1,
                      if (shouldReplace) text else bestText,
                      if (shouldReplace) score else bestScore,
                      if (shouldReplace) "${candidate.name}@${candidate.rotation}" else bestLabel,
                      onComplete
              )
            }
            .addOnFailureListener {
              runMlkitCandidates(recognizer, candidates, index + 1, bestText, bestScore, bestLabel, onComplete)
            }
  }

  private fun saveSectionText(section: String, text: String) {
    if (text.isBlank()) return
    val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    val current = loadSectionTexts().toMutableMap()
    val prev = current[section].orEmpty()
    val incomingScore = scoreOcrText(text)
    val prevScore = scoreOcrText(prev)
    val minScoreBySection = when (section) {
      "encabezado" -> 70
      "cuerpo" -> 90
      "pie" -> 90
      "general" -> 120
      else -> 80
    }
    if (incomingScore < minScoreBySection && prev.isNotBlank()) {
      writeOcrLog("Seccion $section descartada por baja calidad (score=$incomingScore)")
      return
    }
    if (prev.isBlank() || incomingScore >= prevScore || text.length >= prev.length + 80) {
      current[section] = text
    } else {
      writeOcrLog("Seccion $section conservada: OCR nuevo de menor calidad")
    }

    if (section == "general") {
      val inferred = refineSectionBoundaries(inferSectionsFromGeneral(text))
      inferred.forEach { (inferredSection, inferredText) ->
        val existing = current[inferredSection]
        if ((existing.isNullOrBlank()) && inferredText.isNotBlank()) {
          current[inferredSection] = inferredText
        }
      }
    }

    prefs.edit().putString(a4SectionsKey, JSONObject(current as Map<*, *>).toString()).apply()
  }

  private fun inferSectionsFromGeneral(generalText: String): Map<String, String> {
    val lines =
      generalText
        .split(*charArrayOf())
        .map { it.trim() }
        .filter { it.isNotBlank() }

    if (lines.isEmpty()) {
      return emptyMap()
    }

    val headerMarkers =
      listOf(
        "FACTURA ELECTRONICA",
        "BOLETA",
        "RAZON SOCIAL",
        "",
        "",
        "CLIENTE:",
        "CODIGO CLIENTE",
        "C\u00d3DIGO CLIENTE"
      )
    val bodyMarkers =
      listOf(
        "ITEM",
        "CANTIDAD",
        "DESCRIPCION",
        "",
        "VALOR UNITARIO",
        "V UNIT",
        "V.UNIT",
        "DESCUENTO"
      )
    val footerMarkers =
      listOf(
        "TOTAL OP GRATUITA",
        "TOTAL OP EXONERADA",
        "TOTAL OP INAFECTA",
        "TOTAL OP GRAVADO",
        "TOTAL OP GRAVADA",
        "",
        "",
        "IMPORTE TOTAL",
        "TOTAL A PAGAR",
        "PERCEPCION",
        "",
        "NRO CUOTA",
        "MONTO DETRACCION",
        "MONTO DETRACCI",
        "FECHA PAGO",
        "",
        "OPERACION SUJETA"
      )

    fun findMarkerIndexes(markers: List<String>): List<Int> {
      return lines.mapIndexedNotNull { idx, line ->
        val sim = simplifyForMatch(line)
        val hit = markers.any { marker -> sim.contains(simplifyForMatch(marker)) }
        if (hit) idx else null
      }
    }

    val headerHits = findMarkerIndexes(headerMarkers)
    val bodyHits = findMarkerIndexes(bodyMarkers)
    val footerHits = findMarkerIndexes(footerMarkers)
    val lastIndex = lines.lastIndex

    val defaultHeaderEnd = (bodyHits.minOrNull() ?: footerHits.minOrNull() ?: (lines.size / 3))
      .coerceIn(1, lastIndex)
    val defaultBodyStart = (bodyHits.minOrNull() ?: (defaultHeaderEnd + 1)).coerceAtMost(lastIndex)
    val defaultBodyEnd = (footerHits.minOrNull() ?: (lines.size * 2 / 3))
      .coerceIn(defaultBodyStart, lastIndex)
    val footerStart = (footerHits.minOrNull() ?: (defaultBodyEnd + 1)).coerceAtMost(lastIndex)

    var headerEnd = defaultHeaderEnd
    var bodyStart = defaultBodyStart
    var bodyEnd = defaultBodyEnd

    headerEnd = minOf(headerEnd, bodyStart - 1).coerceAtLeast(0)
    bodyStart = maxOf(bodyStart, headerEnd + 1)
    bodyEnd = minOf(bodyEnd, footerStart - 1).coerceAtLeast(bodyStart)
    val footerBegin = maxOf(footerStart, bodyEnd + 1)

    val result = mutableMapOf<String, String>()
    val headerText = if (headerEnd >= 0) lines.subList(0, headerEnd + 1).joinToString("\n").trim() else ""
    val bodyText = if (bodyEnd >= bodyStart) lines.subList(bodyStart, bodyEnd + 1).joinToString("\n").trim() else ""
    val footerText =
      if (footerBegin <= lastIndex) lines.subList(footerBegin, lastIndex + 1).joinToString("\n").trim()
      else ""

    if (headerText.length > 60) result["encabezado"] = headerText
    if (bodyText.length > 80) result["cuerpo"] = bodyText
    if (footerText.length > 80) result[""] = footerText

    return result
  }

  private fun refineSectionBoundaries(sections: Map<String, String>): Map<String, String> {
    val refined = sections.toMutableMap()
    val header = refined["encabezado"].orEmpty()
    val body = refined["cuerpo"].orEmpty()
    val footer = refined[""].orEmpty()

    if (header.isBlank() && body.isNotBlank()) {
      val bodyLines = body.split(*charArrayOf())
      val headCandidate = bodyLines.take(3).joinToString("\n")
      val looksLikeHeader = headCandidate.contains("FACTURA", true) ||
        headCandidate.contains("BOLETA", true) ||
        headCandidate.contains("", true)
      if (looksLikeHeader) {
        refined["encabezado"] = headCandidate
        val restBody = bodyLines.drop(3).joinToString("\n").trim()
        refined["cuerpo"] = restBody
      }
    }

    if (footer.isBlank()) {
      return refined
    }

    val footerLines = footer.split(*charArrayOf())
    val hasBodyMarker =
      footerLines.any {
        val sim = simplifyForMatch(it)
        sim.contains("SERVICIO PLAN") ||
          sim.contains("TRANSMISION") ||
          sim.contains("ITEM")
      }
    if (!hasBodyMarker) {
      return refined
    }

    val currentBody = refined["cuerpo"].orEmpty()
    if (currentBody.isNotBlank()) {
      // Footer lines that look like item rows are moved into the body.
      val bodyUpdated = currentBody.split(*charArrayOf()).toMutableList()
      val footerKeep = ArrayList<String>()
      footerLines.forEach { line ->
        val sim = simplifyForMatch(line)
        if (sim.contains("SERVICIO") || sim.contains("ITEM") || (sim.contains("") && line.length > 8)) {
          bodyUpdated.add(line)
        } else {
          footerKeep.add(line)
        }
      }
      refined["cuerpo"] = bodyUpdated.joinToString("\n").trim()
      refined[""] = footerKeep.joinToString("\n").trim()
    }
    return refined
  }

  private fun loadSectionTexts(): Map<String, String> {
    val history = getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(a4SectionsKey, "") ?: ""
    if (history.isBlank()) {
      return emptyMap()
    }
    return try {
      val json = JSONObject(history)
      val result = mutableMapOf<String, String>()
      a4Sections.forEach { section ->
        val value = json.optString(section, "").trim()
        if (value.isNotBlank()) {
          result[section] = value
        }
      }
      result
    } catch (e: Exception) {
      emptyMap()
    }
  }

  private fun buildCompositeText(sections: Map<String, String>): String {
    return listOf("general", "encabezado", "cuerpo", "")
      .mapNotNull { section ->
        val value = sections[section]?.trim().orEmpty()
        if (value.isBlank()) {
          null
        } else {
          val label = section.uppercase(Locale.getDefault())
          "[$label]\n$value"
        }
      }
      .joinToString("\n\n")
  }

}
