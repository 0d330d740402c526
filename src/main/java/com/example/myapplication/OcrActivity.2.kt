package com.example.myapplication

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.Composable
import java.io.File
import java.util.Locale
import org.json.JSONArray

@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE", "LocalVariableName")
class OcrActivity : ComponentActivity() {
    private lateinit var prefsName: String
    private lateinit var a4SectionsKey: String
    private lateinit var a4NextSectionKey: String
    private lateinit var pendingCaptureSectionKey: String
    private lateinit var a4Sections: List<String>

    private lateinit var requestPermission: ActivityResultLauncher<String>
    private lateinit var requestGallery: ActivityResultLauncher<String>
    private lateinit var requestPdf: ActivityResultLauncher<String>
    private var cameraImageUri: Uri? = null
    private var pendingCaptureSection: String = "general"
    private var cameraNullRetryCount = 0

    @Composable
    private fun onCreateContent(isWearable: Boolean) {
        OcrScreen(
            { section -> openCamera(section) },
            { section -> openGallery(section) },
            { section -> openPdf(section) },
            { openManualCamera() },
            { openManualGallery() },
            { openManualPdf() },
            { clearCurrentScanData() },
            { buildCompositeFromStoredSections() },
            { url -> testFallbackUrl(url) },
            { finish() },
            { loadHistory() },
            { id, newJson -> updateVoucherEntry(id, newJson) },
            { id -> removeVoucherEntry(id) },
            isWearable
        )
    }

    private fun openPdf(section: String = "general") {
        pendingCaptureSection = resolveCaptureSection(section)
        setPendingSection(pendingCaptureSection)
        beginNewVoucherCapture()
        writeOcrLog("Abriendo selector PDF para seccion: $pendingCaptureSection")
        requestPdf.launch("application/pdf")
    }

    private fun clearCurrentScanData() {
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .remove("last_ocr_text")
            .remove("last_ocr_result")
            .remove(a4SectionsKey)
            .remove(a4NextSectionKey)
            .remove(pendingCaptureSectionKey)
            .apply()
        // The in-memory field is reset too, because getPendingSection falls back to it after the
        // pref is removed.
        pendingCaptureSection = "general"
        writeOcrLog("Resultado OCR actual limpiado por usuario")
    }

    private fun openCamera(section: String = "general") {
        pendingCaptureSection = resolveCaptureSection(section)
        setPendingSection(pendingCaptureSection)
        // Clears the previous capture URI and retry count before the permission request starts a
        // new camera flow.
        cameraImageUri = null
        cameraNullRetryCount = 0
        beginNewVoucherCapture()
        writeOcrLog("Seccion seleccionada para captura: $pendingCaptureSection")
        requestPermission.launch(Manifest.permission.CAMERA)
    }


    private fun openGallery(section: String = "general") {
        pendingCaptureSection = resolveCaptureSection(section)
        setPendingSection(pendingCaptureSection)
        beginNewVoucherCapture()
        writeOcrLog("Seccion seleccionada para galeria: $pendingCaptureSection")
        requestGallery.launch("image/*")
    }

    private fun setPendingSection(section: String) {
        val normalized = section.ifBlank { "general" }
        pendingCaptureSection = normalized
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .putString(pendingCaptureSectionKey, normalized)
            .apply()
    }

    /**
     * Stored prefs win. Without a stored value it falls back to the in-memory field, and a blank
     * result becomes "general".
     */
    private fun getPendingSection(): String {
        return getSharedPreferences(prefsName, MODE_PRIVATE)
            .getString(pendingCaptureSectionKey, pendingCaptureSection)
            ?.ifBlank { "general" }
            ?: "general"
    }

    /**
     * Follows the order of a4Sections and returns null once every section has non-blank text.
     */
    private fun firstMissingSection(): String? {
        val saved = loadSectionTexts()
        return a4Sections.firstOrNull { saved[it].isNullOrBlank() }
    }

    /**
     * Picks the section a capture will fill. A "general" request is redirected to the first empty
     * A4 section once "general" already has text. Any empty requested section is kept. A filled
     * one moves on to the next empty section, or is overwritten when none is left.
     */
    private fun resolveCaptureSection(requested: String): String {
        val normalized = requested.ifBlank { "general" }
        val saved = loadSectionTexts()
        val next = firstMissingSection()
        val resolved = when {
            normalized == "general" && !saved["general"].isNullOrBlank() && !next.isNullOrBlank() -> next
            saved[normalized].isNullOrBlank() -> normalized
            !next.isNullOrBlank() -> next
            else -> normalized
        }
        // The resolved section is stored as the next suggestion even when it differs from what was
        // requested.
        persistSuggestedSection(resolved)
        return resolved
    }

    /**
     * A null section is stored as "general".
     */
    private fun persistSuggestedSection(section: String?) {
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .putString(a4NextSectionKey, section ?: "general")
            .apply()
    }

    private fun saveScanPreviewToPrefs(bmp: Bitmap) {
        try {
            val previewFile = File(cacheDir, "scan_preview.jpg")
            previewFile.outputStream().use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
            }
            val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
            // The preview always goes to the same cache file, so only this counter changes between
            // captures.
            val nextVersion = prefs.getInt("scan_photo_version", 0) + 1
            prefs.edit()
                .putString("scan_photo_path", previewFile.absolutePath)
                .putInt("scan_photo_version", nextVersion)
                .apply()
        } catch (e: Exception) {
            writeOcrLog("saveScanPreviewToPrefs error: ${e.message}")
        }
    }

    private fun handleBitmap(bmp: Bitmap, section: String = "general") {
        try {
            // Caps the longest side at 2200 pixels before the preview and OCR use the image.
            val resized = scaleBitmapForMaxDimension(bmp, 2200)
            // Guarda la foto procesada como vista previa del escaneo
            saveScanPreviewToPrefs(resized)
            val resolvedSection = section.ifBlank { "general" }
            writeOcrLog("Nuevo escaneo iniciado [$resolvedSection]")
            runOnDeviceOcrAndSave(resized) { text ->
                if (text.isBlank()) {
                    writeOcrLog("MLKit local OCR sin texto [$resolvedSection]")
                    return@runOnDeviceOcrAndSave
                }
                saveSectionText(resolvedSection, text)
                val sections = loadSectionTexts()
                val validSections = sections.filterValues { it.isNotBlank() }
                // A composite is built only with two or more non-blank sections. A single section
                // uses this capture's text as is.
                val composite = if (validSections.size > 1) buildCompositeText(validSections) else text
                val parsed = localExtractFields(composite)
                parsed.put("capture_mode", if (validSections.size > 1) "a4-multi" else "single")
                parsed.put("captured_sections", JSONArray(validSections.keys.toList()))
                saveLastOcrText(composite)
                val resultJson = parsed.toString()
                saveLastExtractionResult(resultJson)
                // The record keeps only the first 160 characters of the composite.
                saveRecord("SECC:${resolvedSection.uppercase(Locale.getDefault())} | ${composite.take(160)}")
                writeOcrLog("MLKit local OCR listo [$resolvedSection] - chars=${text.length}, secciones=${validSections.size}")
                writeOcrLog("Motor HIBRIDO PRO: Analizando documento con clasificador y extractor avanzado...")

                val hasEncabezado = validSections.containsKey("encabezado")
                val hasCuerpo = validSections.containsKey("cuerpo")
                val hasPie = validSections.containsKey("pie")
                // Looked up after this capture's text is saved, so the section just filled is no
                // longer reported as missing.
                val nextMissing = firstMissingSection()
                if (!nextMissing.isNullOrBlank()) {
                    setPendingSection(nextMissing)
                    persistSuggestedSection(nextMissing)
                    writeOcrLog("Siguiente seccion sugerida: $nextMissing")
                }

                // Once header, body and footer all have text, the composite is rebuilt from
                // storage. This runs on the UI thread because it shows a Toast.
                if (hasEncabezado && hasCuerpo && hasPie) {
                    runOnUiThread {
                        buildCompositeFromStoredSections()
                        Toast.makeText(this, "A4 compuesto automaticamente", Toast.LENGTH_SHORT).show()}}

                // Pipeline optimizado: solo el texto OCR se envia al parser PHP
                writeOcrLog("Pipeline OPTIMIZADO: Enviando texto OCR al parser PHP, sin imágenes base64")
                if ("https://ocr-service.example/api/parser.php".isNotBlank()) {
                    writeOcrLog("Parser PHP URL: https://ocr-service.example/api/parser.php [$resolvedSection]")
                    // Only this capture's own text is sent, not the composite.
                    sendToPhpTextParser(text, resolvedSection)
                } else {
                    writeOcrLog("Parser URL no configurada")
                }
            }
        } catch (e: Exception) {
            writeOcrLog("handleBitmap error: ${e.message}")
        }
    }
}
