/*
 * Runs the capture screen for invoices and receipts. A photo, gallery image or PDF becomes text,
 * which is split into the four document sections, parsed into invoice fields on the device and
 * then sent as text to a remote parser whose answer replaces the local result. For images, the
 * pipeline scales the bitmap and makes two grayscale variants. It builds rotated and cropped
 * versions of these and runs ML Kit on them one at a time, keeping the best-scoring text. Section
 * texts, the last text and result, the history, the voucher list and the preview photos all live
 * in one SharedPreferences file, which the companion helpers also read by literal names. Work is
 * chained through result launchers and asynchronous callbacks, so the pending section and voucher
 * id must be stored before a picker opens.
 */
package com.example.myapplication

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import com.example.myapplication.ui.theme.MyApplicationTheme
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity that owns every capture flow and all the parsing logic. Its fields hold preference key
 * names and the state carried from a launcher call to its result callback. Launchers are
 * registered in property initializers, which run during construction, before the activity reaches
 * STARTED as registerForActivityResult requires.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE", "LocalVariableName", "DEPRECATION", "SetTextI18n")
class OcrActivity : ComponentActivity() {
    /**
     * One OkHttp client is shared by the parser upload and the health check, so both reuse its
     * connection pool and dispatcher.
     */
    private val client = OkHttpClient()
    /**
     * Name of the single SharedPreferences file behind every stored value here. The companion
     * helpers repeat the same literal, so renaming it means changing both places.
     */
    private val prefsName = "g12_prefs"
    /**
     * Preference key for the history, kept as one string whose entries are joined with "||",
     * newest first (see saveRecord and loadHistory).
     */
    private val ocrKey = "ocr_history"
    private val defaultOcrServerUrl = "https://ocr-server.example/api/ocr.php"
    /**
     * Key of a JSON object mapping section names to their best stored text. It is written by
     * saveSectionText, read by loadSectionTexts and readSectionSummary, and removed by
     * clearCurrentScanData.
     */
    private val a4SectionsKey = "a4_sections_text"
    /**
     * Key of the section the screen should suggest next; readSuggestedSection in the companion
     * reads it through a literal with the same value.
     */
    private val a4NextSectionKey = "a4_next_section"
    /**
     * Key under which the section of the current capture is persisted. Result callbacks read it
     * from preferences and use pendingCaptureSection only as the default.
     */
    private val pendingCaptureSectionKey = "pending_capture_section"
    /**
     * Fixed order of sections. It decides the order of blocks in buildCompositeText, which section
     * firstMissingSection reports and which keys loadSectionTexts keeps; any other key written to
     * the stored map is dropped on the next load.
     */
    private val a4Sections = listOf("general", "encabezado", "cuerpo", "pie")

    /**
     * Key of the voucher list, a JSON array of objects with id, extractionJson, imagePath and
     * status; the companion helpers use the same literal.
     */
    private val voucherListKey = "voucher_list"

    /**
     * URI of the temporary file handed to the full-size camera. It is set just before
     * requestCamera is launched and read again in its result callback.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Reset to 0 by openCamera and after a successful full-size result; the failure branch of
     * requestCamera opens the preview camera only while it is at most 1.
     */
    private var cameraNullRetryCount = 0
    /**
     * In-memory copy of the section for the current capture; setPendingSection keeps it equal to
     * the stored value.
     */
    private var pendingCaptureSection: String = "general"
    /**
     * Id of the voucher entry that results of the current capture are written to.
     * beginNewVoucherCapture sets it, and saveVoucherEntry creates one if it is still blank.
     */
    private var pendingVoucherId: String = ""
    /**
     * Temporary file URI for the attachment camera, kept apart from cameraImageUri so the two
     * camera flows do not overwrite each other's target.
     */
    private var manualCameraImageUri: Uri? = null

    /**
     * Low-resolution path: TakePicturePreview hands back a small bitmap directly, with no file,
     * and null when the user cancels. It is only reached as a fallback from the full-size camera,
     * and its bitmap goes through the same handleBitmap pipeline.
     */
    private val requestCameraPreview = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) {
            writeOcrLog("Camera preview returned null bitmap")
            return@registerForActivityResult
        }
        // The section is read back from preferences at result time rather than captured when the
        // camera is launched.
        val captureSection = getPendingSection()
        writeOcrLog("Camera preview capturada correctamente")
        handleBitmap(bitmap, section = captureSection)
    }

    private fun resolveOcrServerUrl(prefs: SharedPreferences): String {
        val current = prefs.getString("ocr_server_url", "")?.trim().orEmpty()
        if (current.isNotBlank()) return current
        val fallback = prefs.getString("fallback_ocr_url", "")?.trim().orEmpty()
        if (fallback.isNotBlank()) {
            prefs.edit().putString("ocr_server_url", fallback).apply()
            return fallback
        }
        // Sin URL configurada: guardar y usar la URL por defecto
        prefs.edit()
            .putString("ocr_server_url", defaultOcrServerUrl)
            .putString("fallback_ocr_url", defaultOcrServerUrl)
            .apply()
        return defaultOcrServerUrl
    }

    /**
     * Full-size path: the camera writes into cameraImageUri and reports only success or failure,
     * so the bitmap has to be decoded from that file afterwards.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (!success) {
            writeOcrLog("Camera capture canceled or failed")
            // A cancel or failure goes straight to the preview camera, so backing out of the
            // full-size camera opens the camera a second time.
            if (cameraNullRetryCount <= 1) {
                writeOcrLog("Fallback a camara preview por cancelacion/fallo full-res")
                launchQuickCameraPreview()
            }
            return@registerForActivityResult
        }
        
        // cameraImageUri was set by launchFullResCameraCapture before launching, and openCamera
        // clears it first, so null here means no file was prepared.
        val uri = cameraImageUri
        val captureSection = getPendingSection()
        if (uri != null) {
            // A usable URI resets the counter, so a later failure can fall back to the preview
            // camera again.
            cameraNullRetryCount = 0
            try {
                // Decodes the whole file at full resolution; handleBitmap scales it down
                // afterwards, and any decode exception is only logged.
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                if (bitmap != null) {
                    handleBitmap(bitmap, section = captureSection)
                } else {
                    writeOcrLog("Camera full-res decode returned null bitmap")
                }
            } catch (e: Exception) {
                writeOcrLog("Camera decode error: ${e.message}")
            }
        } else {
            writeOcrLog("Camera returned success but URI is null")
            writeOcrLog("Fallback inmediato a camara preview por URI nula")
            launchQuickCameraPreview()
        }
    }

    /**
     * Gallery images take the same route as camera shots: decoded at full size, then handed to
     * handleBitmap with the section stored when the picker was opened. A cancelled picker delivers
     * null and nothing happens, so the placeholder voucher added by openGallery keeps its
     * processing status.
     */
    private val requestGallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                val captureSection = getPendingSection()
                if (bitmap != null) {
                    handleBitmap(bitmap, section = captureSection)
                } else {
                    writeOcrLog("Gallery returned null bitmap")
                }
            } catch (e: Exception) {
                writeOcrLog("Gallery load error: ${e.message}")
            }
        }
    }

    /**
     * PDF path in two independent steps. First, page 0 is drawn into a bitmap only to serve as the
     * scan preview. Then the text is taken from PdfExtractorService.extractTextFromPdf rather than
     * from OCR. Each step has its own try block, so a failed preview does not stop the text
     * extraction.
     */
    private val requestPdf = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            writeOcrLog("PDF seleccionado: $uri")
            val captureSection = getPendingSection()
            try {
                // Primera página del PDF como vista previa del escaneo
                val pfd = contentResolver.openFileDescriptor(uri, "r")
                // use closes the descriptor also when opening or rendering the page throws.
                if (pfd != null) pfd.use {
                    val renderer = PdfRenderer(pfd)
                    if (renderer.pageCount > 0) {
                        val page = renderer.openPage(0)
                        // PdfRenderer page sizes are in points (1/72 inch), so doubling both sides
                        // gives roughly 144 dots per inch. An A4 page of 595 x 842 points becomes
                        // a 1190 x 1684 bitmap.
                        val bmp = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                        // A new ARGB bitmap starts fully transparent and the renderer draws only
                        // the page content. The white fill keeps empty areas from turning black
                        // when the preview is stored as JPEG, which has no alpha.
                        Canvas(bmp).drawColor(Color.WHITE)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        page.close()
                        renderer.close()
                        // Only the preview is kept; this bitmap never reaches the on-device
                        // recognizer.
                        saveScanPreviewToPrefs(bmp)
                    } else {
                        renderer.close()
                        pfd.close()
                    }
                }
            } catch (e: Exception) {
                writeOcrLog("PDF render preview error: ${e.message}")
            }
            try {
                val text = PdfExtractorService.extractTextFromPdf(this, uri)
                if (!text.isNullOrBlank()) {
                    writeOcrLog("PDF extraído: ${text.length} chars [$captureSection]")
                    // PDF text passes the same quality gate as OCR text and may be rejected when
                    // the section already holds text that scores better.
                    saveSectionText(captureSection, text)
                    // Reloaded after the save, so sections captured earlier count toward the
                    // composite too.
                    val filledSections = loadSectionTexts().filter { it.value.isNotBlank() }
                    // With at most one filled section, the raw PDF text is parsed without the
                    // [SECTION] header lines.
                    val fullText = if (filledSections.size > 1) buildCompositeText(filledSections) else text
                    val result = localExtractFields(fullText)
                    result.put("capture_mode", "pdf")
                    result.put("source", "pdf")
                    saveLastOcrText(fullText)
                    // Also writes or updates the voucher entry of this capture, through
                    // saveLastExtractionResult.
                    saveLastExtractionResult(result.toString())
                    saveRecord("PDF:${captureSection.uppercase(Locale.getDefault())} | ${fullText.take(160)}")
                    // The remote parser receives only this PDF's text and its section name, not
                    // the composite built above.
                    sendToPhpTextParser(text, captureSection)
                    runOnUiThread {
                        Toast.makeText(this, "PDF procesado correctamente", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    writeOcrLog("PDF sin texto extraíble")
                    runOnUiThread {
                        Toast.makeText(this, "PDF sin texto legible", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                writeOcrLog("PDF load error: ${e.message}")
                runOnUiThread {
                    Toast.makeText(this, "Error al leer PDF: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Camera permission is requested on every openCamera. The full-size capture starts only from
     * this callback after a grant; a denial just shows a message.
     */
    private val requestPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            writeOcrLog("Camera permission granted by user")
            launchFullResCameraCapture()
        } else {
            writeOcrLog("Camera permission denied by user")
            Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Attachment camera: the photo is only stored as the manual attachment and never goes through
     * OCR or the section logic.
     */
    private val requestManualCamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            manualCameraImageUri?.let { uri ->
                try {
                    val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                    if (bitmap != null) saveManualAttachPhoto(bitmap)
                } catch (e: Exception) {
                    writeOcrLog("Manual camera decode error: ${e.message}")
                }
            }
        }
    }

    /**
     * Attachment camera permission: a fresh temp file in the cache directory is exposed through
     * FileProvider under the authority packageName + ".fileprovider". That authority must match a
     * provider declared in the manifest for getUriForFile to succeed.
     */
    private val requestManualCameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            try {
                val file = File.createTempFile("manual_attach_", ".jpg", cacheDir)
                val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
                manualCameraImageUri = uri
                requestManualCamera.launch(uri)
            } catch (e: Exception) {
                writeOcrLog("Manual camera launch error: ${e.message}")
            }
        } else {
            Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Attachment from the gallery; same storage as the attachment camera and no text recognition.
     */
    private val requestManualGallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                if (bitmap != null) saveManualAttachPhoto(bitmap)
            } catch (e: Exception) {
                writeOcrLog("Manual gallery error: ${e.message}")
            }
        }
    }

    /**
     * Attachment from a PDF: page 0 is rendered at twice its point size on white, like the scan
     * preview in requestPdf, and saved as the attachment image.
     */
    private val requestManualPdf = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            try {
                // Renderizar primera página del PDF como bitmap
                val pfd = contentResolver.openFileDescriptor(uri, "r")
                if (pfd != null) pfd.use {
                    val renderer = PdfRenderer(pfd)
                    if (renderer.pageCount > 0) {
                        val page = renderer.openPage(0)
                        val width = page.width * 2
                        val height = page.height * 2
                        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        Canvas(bmp).drawColor(Color.WHITE)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        page.close()
                        renderer.close()
                        saveManualAttachPhoto(bmp)
                    } else {
                        renderer.close()
                        pfd.close()
                    }
                }
            } catch (e: Exception) {
                writeOcrLog("Manual PDF error: ${e.message}")
            }
        }
    }

    private val requestStartupPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ::onStartupPermissionsResult)

    /**
     * Writes the attachment as a JPEG at quality 82 to one fixed file in the cache directory, so
     * each call overwrites the previous attachment. The stored path is the same every time, so the
     * incremented version number is the only stored value that differs between two saves; a reader
     * comparing it can tell a new image arrived.
     */
    private fun saveManualAttachPhoto(bmp: Bitmap) {
        try {
            val outFile = File(cacheDir, "manual_attach.jpg")
            java.io.FileOutputStream(outFile).use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
            }
            val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
            val newVersion = prefs.getInt("manual_attach_photo_version", 0) + 1
            prefs.edit()
                .putString("manual_attach_photo_path", outFile.absolutePath)
                .putInt("manual_attach_photo_version", newVersion)
                .apply()
        } catch (e: Exception) {
            writeOcrLog("saveManualAttachPhoto error: ${e.message}")
        }
    }

    /**
     * Public entry points for the screen's attachment buttons. openManualCamera goes through the
     * permission request first; the other two open the system content picker for images or PDFs.
     */
    fun openManualCamera() = requestManualCameraPermission.launch(Manifest.permission.CAMERA)
    fun openManualGallery() = requestManualGallery.launch("image/*")
    fun openManualPdf() = requestManualPdf.launch("application/pdf")

    /**
     * Creates a uniquely named temp JPEG in the cache directory, exposes it through FileProvider
     * and records its URI before launching, because the result callback learns only success or
     * failure. If the file or URI cannot be created, the preview camera is used instead.
     */
    private fun launchFullResCameraCapture() {
        try {
            val output = File.createTempFile("ocr_capture_", ".jpg", cacheDir)
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", output)
            cameraImageUri = uri
            requestCamera.launch(uri)
        } catch (e: Exception) {
            writeOcrLog("launchFullResCameraCapture error: ${e.message}")
            writeOcrLog("Fallback a camara preview por error en full-res")
            launchQuickCameraPreview()
        }
    }

    /**
     * TakePicturePreview takes no input, hence launch(null). A failure to launch ends with a
     * message rather than another fallback.
     */
    private fun launchQuickCameraPreview() {
        try {
            requestCameraPreview.launch(null)
        } catch (e: Exception) {
            writeOcrLog("launchQuickCameraPreview error: ${e.message}")
            Toast.makeText(this, "No se pudo abrir cámara", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Startup order: notification channel and background schedule through EnvioStatusWorker, then
     * the G12NotificacionService start. Next comes one runtime request for whichever of camera and
     * notification permission is still missing, then the system prompt to ignore battery
     * optimization, and finally the Compose content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Canales de notificación para el Worker background
        EnvioStatusWorker.createNotificationChannel(this)
        EnvioStatusWorker.schedule(this)
        G12NotificacionService.start(this)
        val perms = mutableListOf<String>()
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CAMERA)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions never request it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Nothing is launched when all needed permissions are already granted.
        if (perms.isNotEmpty()) {
            requestStartupPermissions.launch(perms.toTypedArray())
        }

        val pm = getSystemService(PowerManager::class.java)
        // The prompt opens on every onCreate for as long as the app is not exempt, including when
        // the activity is recreated or the user declined before.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                )
            } catch (_: Exception) {
                // If this intent cannot be started, the app still continues.
            }
        }

        setContent {
            MyApplicationTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    onCreateContent(isWearable = false)
                }
            }
        }
    }

    @Composable
    private fun onCreateContent(isWearable: Boolean) {
        // Callbacks are passed by position, so their order must stay in step with the parameter
        // order of OcrScreen; each lambda only forwards to a method of this activity.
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

    /**
     * Every capture opener follows the same order: resolve the section, persist it so the result
     * callback can read it, add a placeholder voucher, then open the picker.
     */
    private fun openPdf(section: String = "general") {
        pendingCaptureSection = resolveCaptureSection(section)
        setPendingSection(pendingCaptureSection)
        beginNewVoucherCapture()
        writeOcrLog("Abriendo selector PDF para seccion: $pendingCaptureSection")
        requestPdf.launch("application/pdf")
    }

    /**
     * Resets only the current scan: last text, last result, stored sections, suggested section and
     * pending section. History, voucher list, preview photo and attachment stay as they are.
     */
    private fun clearCurrentScanData() {
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .remove("last_ocr_text")
            .remove("last_ocr_result")
            .remove(a4SectionsKey)
            .remove(a4NextSectionKey)
            .remove(pendingCaptureSectionKey)
            .apply()
        pendingCaptureSection = "general"
        writeOcrLog("Resultado OCR actual limpiado por usuario")
    }

    /**
     * Also clears the previous camera URI and counter before asking for permission; the capture
     * itself starts from the permission callback.
     */
    private fun openCamera(section: String = "general") {
        pendingCaptureSection = resolveCaptureSection(section)
        setPendingSection(pendingCaptureSection)
        cameraImageUri = null
        cameraNullRetryCount = 0
        beginNewVoucherCapture()
        writeOcrLog("Seccion seleccionada para captura: $pendingCaptureSection")
        requestPermission.launch(Manifest.permission.CAMERA)
    }


    /**
     * Same steps as openPdf, but the system picker is limited to image MIME types.
     */
    private fun openGallery(section: String = "general") {
        pendingCaptureSection = resolveCaptureSection(section)
        setPendingSection(pendingCaptureSection)
        beginNewVoucherCapture()
        writeOcrLog("Seccion seleccionada para galeria: $pendingCaptureSection")
        requestGallery.launch("image/*")
    }

    /**
     * A blank section becomes "general". Field and preference are written together, so
     * getPendingSection returns the same value whichever it reads.
     */
    private fun setPendingSection(section: String) {
        val normalized = section.ifBlank { "general" }
        pendingCaptureSection = normalized
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .putString(pendingCaptureSectionKey, normalized)
            .apply()
    }

    /**
     * The preference value comes first; the field is only the default when the key is absent, and
     * a blank stored value also turns into "general".
     */
    private fun getPendingSection(): String {
        return getSharedPreferences(prefsName, MODE_PRIVATE)
            .getString(pendingCaptureSectionKey, pendingCaptureSection)
            ?.ifBlank { "general" }
            ?: "general"
    }

    /**
     * Returns the first of general, encabezado, cuerpo and pie that has no stored text, or null
     * once all four are filled.
     */
    private fun firstMissingSection(): String? {
        val saved = loadSectionTexts()
        return a4Sections.firstOrNull { saved[it].isNullOrBlank() }
    }

    /**
     * Picks the section a new capture is stored under and stores it as the suggestion. With
     * general and encabezado filled: asking for general gives cuerpo, the first empty one; asking
     * for pie gives pie, which is still empty; asking for encabezado gives cuerpo. With all four
     * filled, the requested section is kept and saveSectionText weighs the new text against the
     * old.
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
        persistSuggestedSection(resolved)
        return resolved
    }

    /**
     * Null is stored as "general", so after any call the suggestion key holds a section name.
     */
    private fun persistSuggestedSection(section: String?) {
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .putString(a4NextSectionKey, section ?: "general")
            .apply()
    }

    /**
     * Writes the scan preview as a JPEG at quality 82 to one fixed cache file and increments
     * scan_photo_version. currentScanPreviewPath reads this path back, and it is attached to the
     * voucher entry when a result is saved.
     */
    private fun saveScanPreviewToPrefs(bmp: Bitmap) {
        try {
            val previewFile = File(cacheDir, "scan_preview.jpg")
            previewFile.outputStream().use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
            }
            val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
            val nextVersion = prefs.getInt("scan_photo_version", 0) + 1
            prefs.edit()
                .putString("scan_photo_path", previewFile.absolutePath)
                .putInt("scan_photo_version", nextVersion)
                .apply()
        } catch (e: Exception) {
            writeOcrLog("saveScanPreviewToPrefs error: ${e.message}")
        }
    }

    /**
     * Camera and gallery pipeline: scale to at most 2200 pixels on the long side, store the
     * preview, then run on-device OCR. Everything else happens in the completion callback once all
     * candidates are recognized. There the text is stored for its section and a composite is built
     * when several sections have text. Local fields are then extracted and saved, the next empty
     * section is suggested and the raw text is sent to the remote parser.
     */
    private fun handleBitmap(bmp: Bitmap, section: String = "general") {
        try {
            // The scaled bitmap is used for preview and OCR alike; a photo of 4000 x 3000 becomes
            // 2200 x 1650.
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
                // This call may keep the older stored text when the new one scores lower, but the
                // single-section branch below still parses this scan's text.
                saveSectionText(resolvedSection, text)
                val sections = loadSectionTexts()
                val validSections = sections.filterValues { it.isNotBlank() }
                // A composite with [SECTION] header lines is built only when two or more sections
                // have text; with one, the plain text is parsed.
                val composite = if (validSections.size > 1) buildCompositeText(validSections) else text
                val parsed = localExtractFields(composite)
                // Records whether this result came from several sections, and which sections had
                // text.
                parsed.put("capture_mode", if (validSections.size > 1) "a4-multi" else "single")
                parsed.put("captured_sections", JSONArray(validSections.keys.toList()))
                saveLastOcrText(composite)
                saveLastExtractionResult(parsed.toString())
                saveRecord("SECC:${resolvedSection.uppercase(Locale.getDefault())} | ${composite.take(160)}")
                writeOcrLog("MLKit local OCR listo [$resolvedSection] - chars=${text.length}, secciones=${validSections.size}")
                writeOcrLog("Motor HIBRIDO PRO: Analizando documento con clasificador y extractor avanzado...")

                val hasEncabezado = validSections.containsKey("encabezado")
                val hasCuerpo = validSections.containsKey("cuerpo")
                val hasPie = validSections.containsKey("pie")
                // The next empty section becomes both the pending and the suggested section; when
                // all four are filled, neither is changed.
                val nextMissing = firstMissingSection()
                if (!nextMissing.isNullOrBlank()) {
                    setPendingSection(nextMissing)
                    persistSuggestedSection(nextMissing)
                    writeOcrLog("Siguiente seccion sugerida: $nextMissing")
                }

                // Once header, body and footer all have text, recomposition runs on the main
                // thread because it shows a Toast. It re-extracts from the stored sections and
                // overwrites the result saved just above.
                if (hasEncabezado && hasCuerpo && hasPie) {
                    runOnUiThread {
                        buildCompositeFromStoredSections()
                        Toast.makeText(this, "A4 compuesto automaticamente", Toast.LENGTH_SHORT).show()}}

                // Pipeline optimizado: solo el texto OCR se envia al parser PHP
                writeOcrLog("Pipeline OPTIMIZADO: Enviando texto OCR al parser PHP, sin imágenes base64")
                if ("https://ocr-service.example/api/parser.php".isNotBlank()) {
                    writeOcrLog("Parser PHP URL: https://ocr-service.example/api/parser.php [$resolvedSection]")
                    // The parser receives only the text of this scan and its section name, not the
                    // composite.
                    sendToPhpTextParser(text, resolvedSection)
                } else {
                    writeOcrLog("Parser URL no configurada")
                }
            }
        } catch (e: Exception) {
            writeOcrLog("handleBitmap error: ${e.message}")
        }
    }

  /**
   * Builds the candidate list and starts sequential recognition. When both sides are at least 400
   * pixels there are 24 candidates. Twelve are the original, light and strong versions at 0, 90,
   * 180 and 270 degrees; the other twelve are six strips from each filtered version. Smaller
   * images get only the 12 rotations. Any exception here completes with an empty string, which
   * handleBitmap treats as no text.
   */
  private fun runOnDeviceOcrAndSave(bmp: Bitmap, onComplete: (String) -> Unit) {
    try {
      val processed = preprocessBitmapForText(bmp)
      val processedStrong = preprocessBitmapForTextStrong(bmp)
      val candidates = ArrayList<OcrCandidate>()
      val baseRotations = listOf(0, 90, 180, 270)
      baseRotations.forEach { rot -> candidates.add(OcrCandidate("orig", bmp, rot)) }
      baseRotations.forEach { rot -> candidates.add(OcrCandidate("processed", processed, rot)) }
      baseRotations.forEach { rot -> candidates.add(OcrCandidate("strong", processedStrong, rot)) }
      candidates.addAll(buildAdaptiveCropCandidates(processed))
      candidates.addAll(buildAdaptiveCropCandidates(processedStrong))

      val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

      // Starts at index 0 with best score -1. Blank text also scores -1 and replacing needs a
      // strictly higher score, so a run where every candidate is blank completes with an empty
      // string.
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
    // Each call handles one candidate, and the next call is made only from that candidate's
    // success or failure listener. So just one recognition runs at a time, and the chain ends in
    // onComplete once. A failed candidate is skipped without changing the best result. With scores
    // 180, 240 and 240, the second candidate wins because the third is not strictly higher.
    if (index >= candidates.size) {
      onComplete(bestText)
      return
    }
    val candidate = candidates[index]
    // The rotation is given to ML Kit in degrees, so the same bitmap is read as if turned by 0,
    // 90, 180 or 270 degrees.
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

  /**
   * Stores text for one section behind a quality gate. New text scoring below the section minimum
   * is dropped when the section already has text. Otherwise it replaces the old text if it scores
   * at least as high or is at least 80 characters longer. Example: old text of 100 characters with
   * 20 digits and two keywords scores 210. New text of 185 characters with 5 digits scores 200,
   * passes the minimum and loses on score, but 185 >= 100 + 80, so it replaces the old text.
   */
  private fun saveSectionText(section: String, text: String) {
    if (text.isBlank()) return
    val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    val current = loadSectionTexts().toMutableMap()
    val prev = current[section].orEmpty()
    val incomingScore = scoreOcrText(text)
    val prevScore = scoreOcrText(prev)
    // Minimum score per section; general needs the most, and any name outside the four sections
    // uses 80.
    val minScoreBySection = when (section) {
      "encabezado" -> 70
      "cuerpo" -> 90
      "pie" -> 90
      "general" -> 120
      else -> 80
    }
    // An empty section accepts any non-blank text, however low its score.
    if (incomingScore < minScoreBySection && prev.isNotBlank()) {
      writeOcrLog("Seccion $section descartada por baja calidad (score=$incomingScore)")
      return
    }
    if (prev.isBlank() || incomingScore >= prevScore || text.length >= prev.length + 80) {
      current[section] = text
    } else {
      writeOcrLog("Seccion $section conservada: OCR nuevo de menor calidad")
    }

    // General text is also split into header, body and footer, but those parts only fill sections
    // that are still empty; text captured directly for a section is never overwritten here. The
    // split uses the new general text even when the check above did not keep it.
    if (section == "general") {
      val inferred = refineSectionBoundaries(inferSectionsFromGeneral(text))
      inferred.forEach { (inferredSection, inferredText) ->
        val existing = current[inferredSection]
        if (existing.isNullOrBlank() && inferredText.isNotBlank()) {
          current[inferredSection] = inferredText
        }
      }
    }

    // The whole map is rewritten as one JSON object; a key other than the four sections is written
    // but dropped again by loadSectionTexts.
    prefs.edit().putString(a4SectionsKey, JSONObject(current).toString()).apply()
  }

  private fun inferSectionsFromGeneral(generalText: String): Map<String, String> {
    val lines =
      generalText
        .split('\n')
        .map { it.trim() }
        .filter { it.isNotBlank() }

    // A single line cannot be split: the boundaries below need at least two.
    if (lines.size < 2) {
      return emptyMap()
    }

    // Markers are compared after simplifyForMatch on both sides, so accents, punctuation and case
    // do not matter, and a marker only needs to appear somewhere inside a line.
    val headerMarkers =
      listOf(
        "FACTURA ELECTRONICA",
        "BOLETA",
        "RAZON SOCIAL",
        "CLIENTE:",
        "CODIGO CLIENTE",
        "C\u00d3DIGO CLIENTE"
      )
    val bodyMarkers =
      listOf(
        "ITEM",
        "CANTIDAD",
        "DESCRIPCION",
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
        "IGV",
        "ISC",
        "IMPORTE TOTAL",
        "TOTAL A PAGAR",
        "PERCEPCION",
        "NRO CUOTA",
        "MONTO DETRACCION",
        "MONTO DETRACCI",
        "FECHA PAGO",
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

    // Without any markers on 9 lines, the header ends at 3, the body runs from 4 to 6 and the
    // footer starts at 7. The coerce calls keep every index within 0..lastIndex.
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

    // Short fragments are left out so they never fill a section; an empty map means nothing long
    // enough was found.
    if (headerText.length > 60) result["encabezado"] = headerText
    if (bodyText.length > 80) result["cuerpo"] = bodyText
    if (footerText.length > 80) result["pie"] = footerText

    return result
  }

  /**
   * Two corrections on an inferred split. A missing header is taken from the first three body
   * lines when they mention FACTURA or BOLETA, and the rest stays as body. If the footer contains
   * SERVICIO PLAN, TRANSMISION or ITEM and a body exists, each footer line with SERVICIO or ITEM
   * moves to the end of the body; a line with only TRANSMISION stays in the footer.
   */
  private fun refineSectionBoundaries(sections: Map<String, String>): Map<String, String> {
    val refined = sections.toMutableMap()
    val header = refined["encabezado"].orEmpty()
    val body = refined["cuerpo"].orEmpty()
    val footer = refined["pie"].orEmpty()

    if (header.isBlank() && body.isNotBlank()) {
      val bodyLines = body.split('\n')
      val headCandidate = bodyLines.take(3).joinToString("\n")
      val looksLikeHeader = headCandidate.contains("FACTURA", true) ||
        headCandidate.contains("BOLETA", true)
      if (looksLikeHeader) {
        refined["encabezado"] = headCandidate
        val restBody = bodyLines.drop(3).joinToString("\n").trim()
        refined["cuerpo"] = restBody
      }
    }

    if (footer.isBlank()) {
      return refined
    }

    // The footer check uses the footer as passed in, while the move below uses the body as
    // possibly shortened by the header step.
    val footerLines = footer.split('\n')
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
      val bodyUpdated = currentBody.split('\n').toMutableList()
      val footerKeep = ArrayList<String>()
      footerLines.forEach { line ->
        val sim = simplifyForMatch(line)
        if (sim.contains("SERVICIO") || sim.contains("ITEM")) {
          bodyUpdated.add(line)
        } else {
          footerKeep.add(line)
        }
      }
      refined["cuerpo"] = bodyUpdated.joinToString("\n").trim()
      refined["pie"] = footerKeep.joinToString("\n").trim()
    }
    return refined
  }

  /**
   * Only the four known sections are returned, each trimmed and only when non-blank. A missing key
   * or unreadable JSON gives an empty map rather than an error.
   */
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

  /**
   * Joins sections in a4Sections order, each as a header line such as [CUERPO] followed by its
   * text, with a blank line between blocks. These header lines are the tags extractTaggedSections
   * looks for when the composite is parsed.
   */
  private fun buildCompositeText(sections: Map<String, String>): String {
    return a4Sections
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

    /**
     * Recomposition. General text first fills empty sections through inference; then the stored
     * set is refined, blank parts are dropped, and the composite is parsed and saved as the
     * current result. The inferred parts are not written back to the stored sections. The general
     * block stays in the composite next to the parts derived from it.
     */
    private fun buildCompositeFromStoredSections() {
        val stored = loadSectionTexts().toMutableMap()
        val generalText = stored["general"].orEmpty()
        if (generalText.isNotBlank()) {
            val inferred = refineSectionBoundaries(inferSectionsFromGeneral(generalText))
            inferred.forEach { (key, value) ->
                val existing = stored[key].orEmpty()
                if (existing.isBlank() && value.isNotBlank()) {
                    stored[key] = value
                }
            }
        }

        val clean = refineSectionBoundaries(stored)
            .mapNotNull { (key, value) -> if (value.isBlank()) null else key to value }
            .toMap()
        if (clean.isEmpty()) {
            writeOcrLog("Composicion A4 omitida: no hay secciones capturadas")
            // Shows a Toast, so this method has to run on the main thread; handleBitmap calls it
            // inside runOnUiThread.
            Toast.makeText(this, "Primero captura al menos una seccion", Toast.LENGTH_SHORT).show()
            return
        }

        val composite = buildCompositeText(clean)
        val structured = localExtractFields(composite).apply {
            put("capture_mode", "a4-multi")
            put("captured_sections", JSONArray(clean.keys.toList()))
        }

        // Saving the result also updates the voucher entry of the current capture.
        saveLastOcrText(composite)
        saveLastExtractionResult(structured.toString())

        // After a full composition the suggestion goes back to general.
        persistSuggestedSection("general")
        writeOcrLog("Composicion A4 aplicada con ${clean.size} secciones")
        Toast.makeText(this, "Composicion A4 aplicada", Toast.LENGTH_SHORT).show()
    }

    /**
     * Scores text as its length plus 3 per digit plus 25 per keyword found, ignoring case.
     * "Subtotal 12.50" scores 14 + 12 + 50 = 76, because SUBTOTAL also contains TOTAL. Blank text
     * scores -1, so any real text outranks it.
     */
    private fun scoreOcrText(text: String): Int {
        if (text.isBlank()) return -1
        val lengthScore = text.length
        val digitScore = Regex("\\d").findAll(text).count() * 3
        val keywordScore = listOf("RUC", "TOTAL", "SUBTOTAL", "FACTURA", "BOLETA", "FECHA")
            .sumOf { key -> if (text.contains(key, ignoreCase = true)) 25 else 0 }
        return lengthScore + digitScore + keywordScore
    }

    /**
     * Keeps the aspect ratio, and an image already within the limit is returned as the same
     * object, not a copy. 4000 x 3000 with limit 2200 gives ratio 0.55 and 2200 x 1650; each side
     * is at least 1 pixel.
     */
    private fun scaleBitmapForMaxDimension(src: Bitmap, maxDim: Int): Bitmap {
        val width = src.width
        val height = src.height
        val largestSide = max(width, height)
        if (largestSide <= maxDim) return src

        val ratio = maxDim.toFloat() / largestSide
        val targetWidth = (width * ratio).toInt().coerceAtLeast(1)
        val targetHeight = (height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
    }

    /**
     * Two draws into new bitmaps. First, saturation 0 turns the image gray. Then each channel
     * becomes 1.25 x value - 31.875, which stretches contrast around mid-gray 127.5. A value of
     * 200 becomes 218.125, 127.5 stays, and 20 drops to -6.875, clamped to 0. The source bitmap is
     * not changed.
     */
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

    /**
     * Applies a second stretch of 1.45 on top of the light version, with offset (1 - 1.45) x 127.5
     * = -57.375 so mid-gray stays put. A pixel at 200 after the first pass becomes 232.625. A
     * source value of 200 leaves the first pass as about 218 and ends at 255, so light background
     * whitens and faint print darkens more than in the light version.
     */
    private fun preprocessBitmapForTextStrong(src: Bitmap): Bitmap {
        val base = preprocessBitmapForText(src)
        val out = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint()
        val contrast = 1.45f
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
        // Each strip is a third of the longer side plus an overlap of 15 percent of that third,
        // and the last runs to the edge. For 1650 x 2200, the third is 733 and the overlap 109, so
        // strips start at 0, 624 and 1357 with heights 842, 842 and 843. Images under 400 pixels
        // on either side yield no strips.
        val out = mutableListOf<OcrCandidate>()
        val w = source.width
        val h = source.height
        if (w < 400 || h < 400) return out

        if (w >= h) {
            val third = (w / 3).coerceAtLeast(1)
            val overlap = (third * 0.15f).toInt()
            val starts = listOf(
                0,
                (third - overlap).coerceAtLeast(0),
                (third * 2 - overlap).coerceAtLeast(0)
            )
            val targetWidths = listOf(third + overlap, third + overlap, w - starts[2])

            starts.forEachIndexed { slot, startX ->
                var cropW = targetWidths[slot]
                // createBitmap throws when the area leaves the image, so the strip size is cut to
                // what remains and kept at least 1.
                if (startX + cropW > w) cropW = w - startX
                if (cropW < 1) cropW = 1
                val crop = Bitmap.createBitmap(source, startX, 0, cropW, h)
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

    /**
     * Prepares text for the remote parser. Text is uppercased, Spanish accents and Ñ are folded to
     * plain letters, letter-for-zero misreads around amounts are replaced and a few misread words
     * are corrected. The replacements work on plain substrings anywhere in the text, so "OOO"
     * inside a word also becomes "000". "Total a paqar d.oo" becomes "TOTAL A PAGAR 0.00".
     */
    private fun limpiarTextoOcr(texto: String): String {
        var t = texto.uppercase()

        t = t.replace("Á", "A")
        t = t.replace("É", "E")
        t = t.replace("Í", "I")
        t = t.replace("Ó", "O")
        t = t.replace("Ú", "U")
        t = t.replace("Ñ", "N")

        // The forms with a dot are replaced before "D00" and "OOO", so "D.OO" becomes "0.00" as a
        // whole.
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

    /**
     * Envía el TEXTO OCR local al parser remoto para post-procesamiento estructurado.
     *
     * Envía: { "texto": "...", "seccion": "..." }
     * Espera: { "ok": true, "data": {...} } con campos: ruc, ruc_cliente, fecha, total, igv, cliente, proveedor, items, tipo, etc.
     */
    private fun sendToPhpTextParser(ocrText: String, section: String) {
        // Sends the cleaned text of one section as JSON and returns at once. The answer arrives on
        // an OkHttp background thread, which is why every Toast below goes through runOnUiThread.
        // On success, server fields replace the local result in the last text, last result,
        // history and pending-items preferences. They also replace it in the voucher entry whose
        // id is in pendingVoucherId when the answer arrives. On network failure, HTTP error,
        // ok=false or malformed JSON, the locally extracted result stays as saved.
        try {
            // ✅ VALIDACIÓN: Si ocrText está vacío, NO enviar al parser
            if (ocrText.isBlank()) {
                writeOcrLog("⚠️ ERROR: Texto OCR vacío, no enviar al parser")
                return
            }

            // Limpiar texto antes de enviar
            val textoLimpio = limpiarTextoOcr(ocrText)

            val json = JSONObject().apply {
                put("texto", textoLimpio)  // ✅ Usar texto LIMPIO
                put("seccion", section)
            }

            val jsonStr = json.toString()
            // 🔴 DIAGNÓSTICO: Loguear JSON completo antes de enviar
            writeOcrLog("DEBUG JSON antes de enviar: $jsonStr")
            writeOcrLog("DEBUG Length: ${jsonStr.length} bytes")

            // The media type names UTF-8, so accented text is sent as UTF-8 bytes.
            val reqBody = jsonStr.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val req = Request.Builder()
                .url("https://www.ocr-backend.example/api/parser.php")
                .post(reqBody)
                .addHeader("Content-Type", "application/json")
                .build()

            writeOcrLog("📤 Enviando texto OCR a parser.php [$section] - chars=${textoLimpio.length}, url=https://www.ocr-backend.example/api/parser.php")

            // enqueue runs the call on OkHttp's dispatcher threads, and either onFailure or
            // onResponse is called for it.
            client.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    writeOcrLog("❌ Parser PHP failure [$section]: ${e.message}")
                    // Sin Toast: el resultado local sigue siendo válido
                    writeOcrLog("🔄 Resultado local se mantiene por falla de backend")
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body can be read only once, so it is kept in a string for logging and
                    // parsing. A missing body becomes an empty string, which then fails JSON
                    // parsing below.
                    val body = response.body?.string().orEmpty()
                    writeOcrLog("📥 Respuesta PHP HTTP ${response.code}: $body")

                    // Any status outside 200-299 stops here, after the body has been logged.
                    if (!response.isSuccessful) {
                        writeOcrLog("❌ Parser PHP HTTP error ${response.code} [$section]")
                        // Sin Toast de error: el error del backend es informativo, no bloqueante
                        writeOcrLog("🔄 Resultado local se mantiene por error backend")
                        return
                    }

                    try {
                        val root = JSONObject(body)
                        // A reply with ok missing or false counts as an error: its error text is
                        // shown, and the local result is not replaced.
                        val ok = root.optBoolean("ok", false)
                        if (!ok) {
                            val err = root.optString("error", "Error desconocido")
                            writeOcrLog("❌ Parser error: $err")
                            runOnUiThread { Toast.makeText(this@OcrActivity, "Error del servidor: $err", Toast.LENGTH_LONG).show() }
                            return
                        }

                        // Without a data object every field below reads as empty. The reply still
                        // counts as a success, so the saved result then holds blank values in
                        // place of the local ones.
                        val data = root.optJSONObject("data") ?: JSONObject()

                        val ruc = data.optString("ruc", "")
                        val rucCliente = data.optString("ruc_cliente", "")
                        val fecha = data.optString("fecha", "")
                        val total = data.optString("total", "")
                        val igv = data.optString("igv", "")
                        val cliente = data.optString("cliente", "")
                        val proveedor = data.optString("proveedor", "")
                        // Each field accepts two key spellings. The document type falls back to
                        // "documento", which the summary below treats as no known type.
                        val tipo = data.optString("tipo_documento", "").ifBlank { data.optString("tipo", "documento") }
                        val numero = data.optString("numero_comprobante", "").ifBlank { data.optString("numero", "") }
                        val descripcion = data.optString("descripcion", "").ifBlank { data.optString("description", "") }
                        val subtotal = data.optString("subtotal", "")

                        val itemsArray = data.optJSONArray("items") ?: JSONArray()
                        val items = mutableListOf<String>()
                        for (i in 0 until itemsArray.length()) {
                            val itemVal = itemsArray.opt(i)
                            // Items may arrive as objects with a description or as plain strings.
                            // Anything else, or a blank description, is skipped, so items can be
                            // shorter than itemsArray.
                            val desc = when (itemVal) {
                                is JSONObject -> itemVal.optString("description", "").takeIf { it.isNotBlank() }
                                is String -> itemVal.takeIf { it.isNotBlank() }
                                else -> null
                            }
                            if (desc != null) items.add(desc)
                        }

                        // 🔴 VALIDACIÓN: Detectar campos vacíos
                        val camposVacios = listOf("ruc" to ruc, "fecha" to fecha, "total" to total)
                            .filter { it.second.isEmpty() }
                            .map { it.first }

                        // Missing fields are only logged; the result is still saved below.
                        if (camposVacios.isNotEmpty()) {
                            writeOcrLog("⚠️ ADVERTENCIA: Campos no detectados: $camposVacios")
                            writeOcrLog("💡 Intenta: mejor iluminación, imagen más clara, o cámara más estable")
                        }

                        // 📊 CONSTRUIR DATOS ESTRUCTURADOS POR SECCIONES (formato clase->dato)
                        val seccionesArray = JSONArray()

                        // Adds one clase/campo/dato entry when the value is non-empty, in the same
                        // shape addSection uses for the local result, and logs it.
                        fun agregarDato(clase: String, campo: String, dato: String) {
                            if (dato.isNotEmpty()) {
                                val item = JSONObject().apply {
                                    put("clase", clase)
                                    put("campo", campo)
                                    put("dato", dato)
                                }
                                seccionesArray.put(item)
                                writeOcrLog("✓ $clase > $campo: $dato")
                            }
                        }

                        agregarDato("Documento", "Tipo", tipo)
                        agregarDato("Documento", "Numero", numero)
                        agregarDato("Emisor", "RUC", ruc)
                        agregarDato("Emisor", "Proveedor", proveedor)
                        agregarDato("Cliente", "Cliente", cliente)
                        agregarDato("Cliente", "RUC Cliente", rucCliente)
                        agregarDato("Documento", "Fecha", fecha)
                        // Only the first 80 characters of the description go into the sections
                        // list; the full text is stored in the descripcion field.
                        agregarDato("Detalle", "Descripcion", descripcion.take(80))
                        agregarDato("Importes", "Subtotal", subtotal)
                        agregarDato("Importes", "IGV", igv)
                        agregarDato("Importes", "Total", total)

                        // Mostrar resumen al usuario
                        runOnUiThread {
                            val mensaje = buildString {
                                appendLine("═══ DATOS EXTRAÍDOS ═══")
                                if (ruc.isNotEmpty()) appendLine("• RUC: $ruc")
                                if (cliente.isNotEmpty()) appendLine("• Cliente: $cliente")
                                if (proveedor.isNotEmpty()) appendLine("• Proveedor: $proveedor")
                                if (fecha.isNotEmpty()) appendLine("• Fecha: $fecha")
                                if (total.isNotEmpty()) appendLine("• Total: $total")
                                if (igv.isNotEmpty()) appendLine("• IGV: $igv")
                                if (tipo != "documento") appendLine("• Tipo: ${tipo.uppercase()}")
                                appendLine("════════════════════")
                            }

                            // The summary appears only when RUC or total was found; otherwise a
                            // retry hint is shown, though the result is still saved below.
                            if (ruc.isNotEmpty() || total.isNotEmpty()) {
                                Toast.makeText(this@OcrActivity, mensaje, Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this@OcrActivity, "⚠️ No se pudo extraer datos. Intenta otra foto.", Toast.LENGTH_LONG).show()
                            }
                        }

                        // 💾 GUARDAR DATOS ESTRUCTURADOS POR SECCIÓN
                        val structured = JSONObject().apply {
                            // The quality and confidence figures, the AI flag and the currency PEN
                            // are constants here, not taken from the reply. itemsArray is stored
                            // as received, including entries skipped above.
                            put("schema_version", 3)
                            put("extraction_engine", "hybrid_php")
                            put("document_type", tipo)
                            put("tipo", tipo)
                            put("text_quality_score", 0.85f)
                            put("requires_ai_fallback", false)
                            put("extraction_confidence", 0.9f)
                            put("ruc", ruc)
                            put("fecha", fecha)
                            put("total", total)
                            put("subtotal", subtotal)
                            put("igv", igv)
                            put("cliente", cliente)
                            put("ruc_cliente", rucCliente)
                            put("proveedor", proveedor)
                            put("descripcion", descripcion)
                            put("numero", numero)
                            put("numero_comprobante", numero)
                            put("moneda", "PEN")
                            put("secciones", seccionesArray)  // 👈 Secciones organizadas
                            put("items", itemsArray)
                        }

                        // Guardar resultado en preferences
                        saveLastOcrText(textoLimpio)  // 🔴 Guardar texto LIMPIO, no el original
                        // Also updates the voucher entry for pendingVoucherId with this result and
                        // the current preview path.
                        saveLastExtractionResult(structured.toString())
                        saveRecord("PARSER:${section.uppercase(Locale.getDefault())} | RUC:$ruc Fecha:$fecha Total:$total | " + textoLimpio.take(120))

                        writeOcrLog("✅ Parser PHP OK [$section] - RUC:$ruc Total:$total Proveedor:$proveedor Items:${items.size}")
                        writeOcrLog("📊 Datos estructurados guardados en formato clase->dato")

                        // Marcar que hay items pendientes
                        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
                        // The flag is set to true on every successful parse, even when no item was
                        // found; in that case the items JSON is an empty string.
                        prefs.edit()
                            .putString("pending_items_json", if (items.isNotEmpty()) itemsArray.toString() else "")
                            .putString("pending_descripcion_hint", descripcion)
                            .putBoolean("pending_items_flag", true)
                            .apply()

                    } catch (ex: Exception) {
                        // The raw body is logged again, so a malformed reply can be inspected in
                        // the OCR log.
                        writeOcrLog("❌ Parser parse error: ${ex.message}")
                        writeOcrLog("Response body: $body")
                        runOnUiThread { Toast.makeText(this@OcrActivity, "Error al procesar respuesta: ${ex.message}", Toast.LENGTH_LONG).show() }
                    }
                }
            })
        } catch (ex: Exception) {
            writeOcrLog("❌ sendToPhpTextParser error: ${ex.message}")
        }
    }

    /**
     * DEPRECADO: Fallback Python. Ya no se usa; el parser PHP es suficiente.
     */
    private fun sendToPythonFallback(url: String, base64: String, section: String) {
        writeOcrLog("Fallback Python deprecado - usar PHP parser")
    }

    /**
     * Prepends one entry to the history string. Entries are joined with "||", so an entry that
     * itself contains "||" comes back from loadHistory as several entries. The list has no size
     * limit.
     */
    private fun saveRecord(item: String) {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val current = prefs.getString(ocrKey, null)
        val list = if (current.isNullOrEmpty()) mutableListOf() else current.split("||").toMutableList()
        list.add(0, item)
        prefs.edit().putString(ocrKey, list.joinToString("||")).apply()
    }

    /**
     * Errors here go to Logcat rather than the OCR log file.
     */
    private fun saveLastOcrText(text: String) {
        try {
            getSharedPreferences(prefsName, MODE_PRIVATE).edit()
                .putString("last_ocr_text", text)
                .apply()
        } catch (e: Exception) {
            Log.e("OCR", "saveLastOcrText error: ${e.message}")
        }
    }

    /**
     * Besides storing the result JSON, this upserts the voucher entry of the current capture with
     * the same JSON and the current preview path. Every caller that saves a result therefore also
     * updates the voucher list.
     */
    private fun saveLastExtractionResult(text: String) {
        try {
            getSharedPreferences(prefsName, MODE_PRIVATE).edit()
                .putString("last_ocr_result", text)
                .apply()
            writeOcrLog("Resultado OCR estructurado guardado")
            saveVoucherEntry(text, currentScanPreviewPath())
        } catch (e: Exception) {
            Log.e("OCR", "saveLastExtractionResult error: ${e.message}")
        }
    }

    private fun currentScanPreviewPath(): String? {
        return try {
            getSharedPreferences(prefsName, MODE_PRIVATE).getString("scan_photo_path", null)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Upserts by pendingVoucherId. The matching entry gets the new JSON and status ready, and its
     * image path only when one is given. If no entry matches, for example after the list was
     * cleared, a new one is appended. A blank id is replaced by a new UUID, which is kept for
     * later saves of the same capture.
     */
    private fun saveVoucherEntry(extractionJson: String, imagePath: String?) {
        try {
            val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
            val arr = JSONArray(prefs.getString(voucherListKey, "[]") ?: "[]")

            val vouchId = if (pendingVoucherId.isNotBlank()) {
                pendingVoucherId
            } else {
                UUID.randomUUID().toString().also { pendingVoucherId = it }
            }

            var updated = false
            // Only the first entry with the id is updated; entries that are not JSON objects are
            // passed over.
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("id") == vouchId) {
                    obj.put("extractionJson", extractionJson)
                    obj.put("status", "ready")
                    if (!imagePath.isNullOrBlank()) obj.put("imagePath", imagePath)
                    updated = true
                    break
                }
            }

            if (!updated) {
                val obj = JSONObject().apply {
                    put("id", vouchId)
                    put("extractionJson", extractionJson)
                    put("imagePath", imagePath ?: "")
                    put("status", "ready")
                }
                arr.put(obj)
            }

            prefs.edit().putString(voucherListKey, arr.toString()).apply()
            writeOcrLog("VoucherEntry guardado id=${vouchId} total=${arr.length()}")
        } catch (e: Exception) {
            writeOcrLog("saveVoucherEntry error: ${e.message}")
        }
    }

    /**
     * Starts a capture with a fresh UUID and appends a placeholder with status processing before
     * the picker opens. The placeholder stays in that state if the user cancels or no text is
     * found, since only a saved result sets it to ready.
     */
    private fun beginNewVoucherCapture() {
        pendingVoucherId = UUID.randomUUID().toString()
        try {
            val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
            val arr = JSONArray(prefs.getString(voucherListKey, "[]") ?: "[]")
            val placeholder = JSONObject().apply {
                put("id", pendingVoucherId)
                put("extractionJson", "")
                put("imagePath", "")
                put("status", "processing")
            }
            arr.put(placeholder)
            prefs.edit().putString(voucherListKey, arr.toString()).apply()
        } catch (e: Exception) {
            writeOcrLog("beginNewVoucherCapture error: ${e.message}")
        }
    }

    /**
     * Replaces the JSON of one voucher and sets it to ready. An unknown id changes nothing, though
     * the list is still written back.
     */
    fun updateVoucherEntry(id: String, newJson: String) {
        try {
            val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
            val arr = JSONArray(prefs.getString(voucherListKey, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("id") == id) {
                    obj.put("extractionJson", newJson)
                    obj.put("status", "ready")
                    break
                }
            }
            prefs.edit().putString(voucherListKey, arr.toString()).apply()
        } catch (e: Exception) {
            writeOcrLog("updateVoucherEntry error: ${e.message}")
        }
    }

    /**
     * Rebuilds the list without every entry whose id matches, so duplicates go too; entries that
     * are not JSON objects are dropped at the same time.
     */
    fun removeVoucherEntry(id: String) {
        try {
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val json = prefs.getString(voucherListKey, "[]") ?: "[]"
            val arr = JSONArray(json)
            val newArr = JSONArray()

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("id") != id) newArr.put(obj)
            }
            prefs.edit().putString(voucherListKey, newArr.toString()).apply()
        } catch (e: Exception) {
            writeOcrLog("removeVoucherEntry error: ${e.message}")
        }
    }

    /**
     * Merge server JSON ('server') but fill missing fields with localFields.
     * (server wins if field present and non-empty; otherwise local)
     */
    private fun mergeWithLocalExtraction(server: JSONObject): JSONObject {
        val textFromServer = server.optString("text", "")
        val localFields: JSONObject = localExtractFields(textFromServer)

        val merged = JSONObject()
        val keys = listOf(
            "ok", "text",
            "ruc","fecha","proveedor",
            "descripcion","unidad","subtotal","total",
            "valor_unitario","descuento","numero_comprobante","moneda","igv","isc",
            "importe_total","total_pagar","percepcion",
            "op_gratuita","op_exonerada","op_inafecta","op_gravada",
            "codigo_cliente","cliente","direccion",
            "orden_compra","motivo","amount_in_words",
            "nro_cuota","monto_cuota","observacion","fecha_pago",
            "porcentaje_detraccion","monto_detraccion"
        )

        for (k in keys) {
            val sv = server.opt(k)
            val lv = localFields.opt(k)
            when {
                sv != null && sv != JSONObject.NULL && sv.toString().isNotBlank() -> merged.put(k, sv)
                lv != null && lv != JSONObject.NULL && lv.toString().isNotBlank() -> merged.put(k, lv)
                else -> merged.put(k, JSONObject.NULL)
            }
        }

        // items & secciones: prefer server if non-empty, else local
        val itemsFromServer = server.optJSONArray("items")
        val itemsToUse = if ((itemsFromServer?.length() ?: 0) > 0) server.optJSONArray("items") else localFields.optJSONArray("items")
        val useItems = itemsToUse ?: JSONArray()

        val secsServer = server.optJSONArray("secciones")
        val secsToUse = if ((secsServer?.length() ?: 0) > 0) server.optJSONArray("secciones") else localFields.optJSONArray("secciones")
        val useSecs = secsToUse ?: JSONArray()

        merged.put("items", useItems)
        merged.put("secciones", useSecs)

        // meta
        merged.put("source", "app+server")
        merged.put("raw", server.optString("raw", ""))
        merged.put("text", if (merged.optString("text").isNotBlank()) merged.optString("text") else textFromServer)
        merged.put("schema_version", 2)
        merged.put("ok", true)

        return merged
    }

    // Turns raw OCR text into a JSON document of invoice fields, line items and sections.
    private fun localExtractFields(text: String): JSONObject {
        // Each field is looked up in a chosen part of the text: header fields in headerSource,
        // item data in bodySource, amounts in amountsSource, instalment data in cuotasSource.
        // These parts come from the [SECTION] tags of a composite. Untagged text leaves them
        // empty, and all lookups then use the whole text. Every field is present in the result,
        // holding JSON null when not found, and each found value is also added to secciones as a
        // clase/campo/dato triple.
        val json = JSONObject()
        // Line endings are unified, a common misspelling is corrected, non-breaking spaces and
        // tabs become plain spaces, whitespace is collapsed within each line and runs of line
        // breaks shrink to one.
        val normalized = text
            .replace("\r", "\n")
            .replace("", "", ignoreCase = true)
            .replace("", "", ignoreCase = true)
            .replace("ELECTRONCA", "ELECTRONICA", ignoreCase = true)
            .replace("\u00A0", " ")
            .replace("\t", " ")
            .split("\n")
            .joinToString("\n") { cleanLine(it) }
            .replace(Regex("\n{2,}"), "\n")
        // The result keeps the normalized text it was read from.
        json.put("text", normalized)
        val lines = normalized.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        // A line before the first tag belongs to no section, so untagged text gives an empty map
        // here.
        val taggedSections = extractTaggedSections(normalized)
        val generalLines = taggedSections["general"].orEmpty()
        val headerLines = taggedSections["encabezado"].orEmpty()
        val bodyLines = taggedSections["cuerpo"].orEmpty()
        val amountLines = taggedSections["pie"].orEmpty()
        // With both a header section and general text, header fields are searched in both, header
        // lines first.
        val headerSource = if (headerLines.isNotEmpty() && generalLines.isNotEmpty()) {
            headerLines + generalLines
        } else if (headerLines.isNotEmpty()) {
            headerLines
        } else if (generalLines.isNotEmpty()) {
            generalLines
        } else {
            lines
        }
        // Body and footer sections are trusted only when their text scores at least 90; below
        // that, general text and then the whole text are used.
        val bodySource = when {
            bodyLines.isNotEmpty() && scoreOcrText(bodyLines.joinToString("\n")) >= 90 -> bodyLines
            generalLines.isNotEmpty() -> generalLines
            else -> lines
        }
        val amountsSource = when {
            amountLines.isNotEmpty() && scoreOcrText(amountLines.joinToString("\n")) >= 90 -> amountLines
            generalLines.isNotEmpty() -> generalLines
            else -> lines
        }
        // Instalment and detraction data come from the footer whenever it has lines, even if it
        // scored under 90.
        val cuotasSource = amountLines.ifEmpty { amountsSource }
        val sections = JSONArray()

        // findLabelValue searches only the list given third; the first list is just its default.
        val codigoCliente = findLabelValue(lines, this, headerSource, "Código Cliente", "Codigo Cliente")
        // A Cliente value with SOCIEDAD, EMPRESA or COMPANIA after a space is discarded as a
        // company name.
        val cliente = findLabelValue(lines, this, headerSource, "Cliente")?.takeIf { !looksLikeCompanyName(it) }
        val direccion = findLabelValue(lines, this, headerSource, "Dirección", "Direccion")
        val ordenCompra = findLabelValue(lines, this, bodySource, "Orden Compra", "Orden de Compra")
        val motivo = findLabelValue(lines, this, headerSource + bodySource, "Motivo")?.takeIf { !looksLikeCompanyName(it) }
        json.put("codigo_cliente", codigoCliente ?: JSONObject.NULL)
        json.put("cliente", cliente ?: JSONObject.NULL)
        json.put("direccion", direccion ?: JSONObject.NULL)
        json.put("orden_compra", ordenCompra ?: JSONObject.NULL)
        json.put("motivo", motivo ?: JSONObject.NULL)
        addSection(sections, "Cliente", "Codigo Cliente", codigoCliente)
        addSection(sections, "Cliente", "Cliente", cliente)
        addSection(sections, "Cliente", "Direccion", direccion)
        addSection(sections, "Cliente", "Orden de Compra", ordenCompra)
        addSection(sections, "Cliente", "Motivo", motivo)

        // A labelled provider comes first; failing that, extractProvider looks for a line with a
        // legal-form abbreviation.
        val proveedor = findLabelValue(
            lines,
            this,
            headerSource,
            "Proveedor",
            "Razon Social",
            "Razón Social",
            "Emitido por"
        ) ?: extractProvider(headerSource.ifEmpty { lines })
        json.put("proveedor", proveedor ?: JSONObject.NULL)
        addSection(sections, "Emisor", "Proveedor", proveedor)

        // The provider name helps rank the 11-digit candidates, so it has to be found first.
        val ruc = extractRuc(headerSource.ifEmpty { lines }, proveedor)
        json.put("ruc", ruc ?: JSONObject.NULL)
        addSection(sections, "Emisor", "RUC", ruc)

        // The first date-like token wins, with dots and dashes turned into slashes. The whole text
        // is searched only when header and amount lines are both empty.
        val fecha = extractDate((headerSource + amountsSource).joinToString("\n").ifBlank { normalized })
        json.put("fecha", fecha ?: JSONObject.NULL)
        addSection(sections, "Documento", "Fecha", fecha)

        // The first pattern is a series letter F, B or E, three letters or digits, a dash and up
        // to eight digits, such as F001-00012345. The second accepts an N, NRO or N° label
        // followed by four characters, a dash and digits, with spaces allowed around the dash.
        val numeroComprobante = Regex("\\b([FBE][A-Z0-9]{3}-\\d{1,8})\\b")
            .find((headerSource + amountsSource).joinToString("\n"))
            ?.groupValues
            ?.get(1)
            ?: Regex("(?i)\\bN(?:RO|°|º)?\\.?\\s*:?\\s*([A-Z0-9]{4}\\s*-\\s*\\d{1,8})\\b")
                .find((headerSource + amountsSource).joinToString("\n"))
                ?.groupValues
                ?.get(1)
        json.put("numero_comprobante", numeroComprobante ?: JSONObject.NULL)
        addSection(sections, "Documento", "Numero comprobante", numeroComprobante)

        val currencyText = (headerSource + amountsSource).joinToString(" ")
        // Dollar words are checked first, so text mentioning both currencies is marked USD; with
        // neither, moneda is JSON null.
        val moneda = when {
            currencyText.contains("DOLAR", ignoreCase = true) || currencyText.contains("DÓLARES", ignoreCase = true) -> "USD"
            currencyText.contains("S/", ignoreCase = true) || currencyText.contains("SOLES", ignoreCase = true) -> "PEN"
            else -> JSONObject.NULL
        }
        json.put("moneda", moneda)
        addSection(sections, "Importes", "Moneda", moneda.takeIf { it != JSONObject.NULL }?.toString())

        val bodyJoined = bodySource.joinToString("\n")
        // Index of the first item-table header line in bodySource, or -1.
        val firstItemHeader = bodySource.indexOfFirst {
            it.contains("Item", ignoreCase = true) || it.contains("Descripción", ignoreCase = true) || it.contains("Descripcion", ignoreCase = true)
        }
        val totalsLabels = listOf(
            "Total Op.",
            "IGV",
            "ISC",
            "Importe Total",
            "Total a Pagar",
            "Percepción",
            "Percepcion",
            "% Detracción",
            "Monto detracción"
        )
        var totalsHeader = amountsSource.indexOfFirst { line -> totalsLabels.any { line.contains(it, ignoreCase = true) } }
        // The identity check holds only when body and amounts fell back to the same list, general
        // lines or the whole text. Only then can a totals line mark the end of the items.
        val totalsAfterItems = if (amountsSource === bodySource && firstItemHeader >= 0 && totalsHeader > firstItemHeader) totalsHeader else -1
        // Observation and instalment lines are searched for only when an item header exists. Such
        // a line above the header is ignored by the filter below.
        val observationHeader = if (firstItemHeader >= 0) {
            bodySource.indexOfFirst {
                it.contains("Observación", ignoreCase = true) || it.contains("Observacion", ignoreCase = true) || it.contains("Nro. Cuota", ignoreCase = true) || it.contains("Fecha Pago", ignoreCase = true)
            }
        } else {
            -1
        }
        // Item rows end at the nearest totals or observation line after the item header.
        val itemsEnd = listOf(totalsAfterItems, observationHeader).filter { it > firstItemHeader }.minOrNull() ?: -1
        // Without an item header the whole body is the item range; with one, the range ends at
        // itemsEnd when that lies after the header.
        val bodyStart = if (firstItemHeader >= 0) firstItemHeader else 0
        val bodyEnd = if (itemsEnd > bodyStart) itemsEnd else bodySource.lastIndex
        if (totalsHeader < 0) {
            totalsHeader = if (itemsEnd > 0) itemsEnd else (amountsSource.size * 2 / 3).coerceAtMost(amountsSource.lastIndex)
        }
        // Amounts seen at least twice among the item rows; the tax block uses them to reject
        // totals that merely repeat an item value.
        val repeatedMoneySignals = collectRepeatedMoneySignals(bodySource, bodyStart, bodyEnd)
        // Values read from the tax summary block; when present, they win over the plain label
        // searches below.
        val totalTaxBlockAmounts = extractTaxBlockAmounts(amountsSource, totalsHeader, amountsSource.lastIndex, repeatedMoneySignals)

        // Each label search tries amountsSource, then general lines, then all lines, and stops at
        // the first list that yields an amount.
        val subtotal = findMoneyByLabelAcrossSources(listOf("Subtotal", "Sub Total", "Valor Venta"), amountsSource, generalLines, lines)
        val discountGlobal = findMoneyByLabelAcrossSources(listOf("Total Descuento", "DSCTO GLOBAL"), amountsSource, generalLines, lines)
        val igvGlobal = findMoneyByLabelAcrossSources(listOf("IGV", "I.G.V", "IVA"), amountsSource, generalLines, lines)
        val iscGlobal = findMoneyByLabelAcrossSources(listOf("ISC", "I.S.C"), amountsSource, generalLines, lines)
        var importeTotal = findMoneyByLabelAcrossSources(listOf("Importe Total", "ImporteTotal"), amountsSource, generalLines, lines)
        var totalPagar = findMoneyByLabelAcrossSources(listOf("Total a Pagar", "Total Pagar", "TotalAPagar"), amountsSource, generalLines, lines)
        val percepcion = findMoneyByLabelAcrossSources(listOf("Percepcion", "Percepción", "Percep."), amountsSource, generalLines, lines)
        val opGratuita = findMoneyByLabelAcrossSources(listOf("Total Op. Gratuita", "Op Gratuita", "Operacion Gratuita"), amountsSource, generalLines, lines)
        val opExonerada = findMoneyByLabelAcrossSources(listOf("Total Op. Exonerada", "Op Exonerada", "Operacion Exonerada"), amountsSource, generalLines, lines)
        val opInafecta = findMoneyByLabelAcrossSources(listOf("Total Op. Inafecta", "Op Inafecta", "Operacion Inafecta"), amountsSource, generalLines, lines)
        val opImponible = findMoneyByLabelAcrossSources(
            listOf(
                "Total Op. Gravado",
                "Total Op.Gravado",
                "Op Gravado",
                "Operacion Gravada",
                "Op. Gravada",
                "Op. Gravado"
            ),
            amountsSource,
            generalLines,
            lines
        )
        // Unit values are searched only within the item range, so labels outside it are not seen.
        val vUnit = findMoneyByLabel(bodySource, listOf("V. Unit", "V.Unit", "Valor Unitario"), bodyStart, bodyEnd)
        val descuentoUnitario = findMoneyByLabel(bodySource, listOf("Descuento", "DSCTO"), bodyStart, bodyEnd)
        val totalUnitario = findMoneyByLabel(bodySource, listOf("Total"), bodyStart, bodyEnd)

        // Tax block results overwrite the label results for importe total and total a pagar.
        totalTaxBlockAmounts["importe_total"]?.let { importeTotal = it }
        totalTaxBlockAmounts["total_pagar"]?.let { totalPagar = it }
        // Total falls back from importe total to total a pagar, and then to any Total label at or
        // after the totals header.
        val total = importeTotal ?: totalPagar ?: findMoneyByLabel(amountsSource, listOf("Total"), totalsHeader, amountsSource.lastIndex)
        json.put("total", total ?: JSONObject.NULL)
        json.put("subtotal", subtotal ?: JSONObject.NULL)
        // For each tax field the tax block value wins, then the label search, else JSON null.
        json.put("descuento", totalTaxBlockAmounts["descuento"] ?: discountGlobal ?: JSONObject.NULL)
        json.put("igv", totalTaxBlockAmounts["igv"] ?: igvGlobal ?: JSONObject.NULL)
        json.put("isc", totalTaxBlockAmounts["isc"] ?: iscGlobal ?: JSONObject.NULL)
        json.put("importe_total", importeTotal ?: JSONObject.NULL)
        json.put("total_pagar", totalPagar ?: JSONObject.NULL)
        json.put("percepcion", totalTaxBlockAmounts["percepcion"] ?: percepcion ?: JSONObject.NULL)
        json.put("op_gratuita", totalTaxBlockAmounts["op_gratuita"] ?: opGratuita ?: JSONObject.NULL)
        json.put("op_exonerada", totalTaxBlockAmounts["op_exonerada"] ?: opExonerada ?: JSONObject.NULL)
        json.put("op_inafecta", totalTaxBlockAmounts["op_inafecta"] ?: opInafecta ?: JSONObject.NULL)
        json.put("op_gravada", totalTaxBlockAmounts["op_gravada"] ?: opImponible ?: JSONObject.NULL)
        json.put("valor_unitario", vUnit ?: JSONObject.NULL)
        json.put("descuento_unitario", descuentoUnitario ?: JSONObject.NULL)
        json.put("total_unitario", totalUnitario ?: JSONObject.NULL)
        // Every money-like number in the body, parsed with normalizeMoney; zero and unreadable
        // values drop out.
        val visibleBodyAmounts = Regex("((?:\\d{1,3}[.,])*\\d+[.,]\\d{2})")
            .findAll(bodySource.joinToString(" "))
            .mapNotNull { parseMoneyMatch(this, it) }
            .filter { isPositive(it) }
            .toList()
        // The last two visible amounts are summed as a taxable base; body amounts 100.00, 50.00
        // and 150.00 give 200.00.
        val visibleTaxableAmount = visibleBodyAmounts.takeLast(2).sum().takeIf { it > 0.0 }
        // Used only when op_gravada is missing or not positive. A field holding JSON null reads
        // back as the text "null" and so counts as 0 here.
        if (
            (json.optString("op_gravada", "").toDoubleOrNull() ?: 0.0) <= 0.0 &&
            visibleTaxableAmount != null
        ) {
            json.put("op_gravada", "%.2f".format(Locale.US, visibleTaxableAmount))
        }
        val taxableAmount = json.optString("op_gravada", "").toDoubleOrNull() ?: 0.0
        val addedAmount = json.optString("igv", "").toDoubleOrNull() ?: 0.0
        val importeTotalAmount = json.optString("importe_total", "").toDoubleOrNull() ?: 0.0
        // Importe total, and also total if that is missing, is derived as gravada plus IGV: 200.00
        // and 36.00 give 236.00. Without IGV, the gravada amount alone is used.
        if (importeTotalAmount <= 0.0 && taxableAmount > 0.0) {
            val inferredTotal = taxableAmount + if (addedAmount > 0.0) addedAmount else 0.0
            json.put("importe_total", "%.2f".format(Locale.US, inferredTotal))
            if ((json.optString("total", "").toDoubleOrNull() ?: 0.0) <= 0.0) {
                json.put("total", "%.2f".format(Locale.US, inferredTotal))
            }
        }
        // The casts skip JSON null, so only found or derived amounts enter secciones.
        addSection(sections, "Importes", "Subtotal", (json.opt("subtotal") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Descuento", (json.opt("descuento") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "IGV", (json.opt("igv") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "ISC", (json.opt("isc") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Importe total", (json.opt("importe_total") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total a pagar", (json.opt("total_pagar") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Percepcion", (json.opt("percepcion") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total op. gratuita", (json.opt("op_gratuita") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total op. exonerada", (json.opt("op_exonerada") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total op. inafecta", (json.opt("op_inafecta") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total op. gravada", (json.opt("op_gravada") as? String)?.takeIf { it.isNotBlank() })
        addSection(sections, "Detalle", "Valor unitario", vUnit)
        addSection(sections, "Detalle", "Descuento unitario", descuentoUnitario)
        addSection(sections, "Detalle", "Total unitario", totalUnitario)
        addSection(sections, "Importes", "Total", (json.opt("total") as? String)?.takeIf { it.isNotBlank() })

        // Instalment number: a 1-3 digit number near the label, else the labelled value, else a
        // pattern over the whole text.
        val nroCuota = extractIntegerByLabel(cuotasSource, listOf("Nro. Cuota", "Nro Cuota", "Numero Cuota", "N° Cuota"))
            ?: findLabelValue(lines, this, cuotasSource, "Nro. Cuota", "Nro Cuota", "Numero Cuota", "N° Cuota")
            ?: Regex("(?i)(?:NRO\\.?|NUMERO|N°)\\s*CUOTA\\s*:?\\s*(\\d{1,3})").find(normalized)?.groupValues?.get(1)
        val montoCuota = extractMontoCuota(cuotasSource)
        val observacion = extractObservation(bodySource + cuotasSource)
        val fechaPago = extractDateByLabel(cuotasSource, listOf("Fecha Pago", "Fecha Vencimiento"))
        val porcentajeDetraccion = extractPercentByLabel(cuotasSource, listOf("% Detraccion", "% Detracción", "Porcentaje"))
        // The detraction amount is searched from the first instalment line onward.
        val montoDetraccion = extractMontoDetraccion(cuotasSource, 0)
        json.put("nro_cuota", nroCuota ?: JSONObject.NULL)
        json.put("monto_cuota", montoCuota ?: JSONObject.NULL)
        json.put("observacion", observacion ?: JSONObject.NULL)
        json.put("fecha_pago", fechaPago ?: JSONObject.NULL)
        json.put("porcentaje_detraccion", porcentajeDetraccion ?: JSONObject.NULL)
        json.put("monto_detraccion", montoDetraccion ?: JSONObject.NULL)
        addSection(sections, "Cuotas", "Nro cuota", nroCuota)
        addSection(sections, "Cuotas", "Monto cuota", montoCuota)
        addSection(sections, "Cuotas", "Observacion", observacion)
        addSection(sections, "Cuotas", "Fecha pago", fechaPago)
        addSection(sections, "Cuotas", "% detraccion", porcentajeDetraccion)
        addSection(sections, "Cuotas", "Monto detraccion", montoDetraccion)
        // The amount in words comes from the instalment lines, or from all lines when there are
        // none.
        val amountWords = extractAmountInWords(cuotasSource.ifEmpty { lines })
        json.put("amount_in_words", amountWords ?: JSONObject.NULL)
        addSection(sections, "Importes", "Monto en letras", amountWords)

        // Stores the wording of the unit-value column header as found, or null.
        val headerUnit = Regex("(?i)(V\\.?\\s*Unit(?:\\.|ario)?|Valor Unitario|V\\. Unit\\.|V\\. Unit)").find(bodyJoined)?.value
        json.put("v_unit_label", headerUnit ?: JSONObject.NULL)

        // Each row with an amount and no TOTAL becomes one item, and text rows longer than 8
        // characters before it are joined into its description. The last amount is the line total,
        // and the first number with an optional 2-3 letter unit gives quantity and unit. Row "2
        // UND CABLE 10.00 20.00" gives description "2 UND CABLE", quantity 2, unit UND and total
        // 20.00.
        val items = JSONArray()
        val itemRegex = Regex("((?:\\d{1,3}[.,])*\\d+[.,]\\d{2})")
        val sourceSlice = if (firstItemHeader >= 0) {
            // Rows between the item header and itemsEnd, the header itself excluded; without an
            // end, the slice runs to the last line.
            bodySource.subList(firstItemHeader + 1, if (itemsEnd > firstItemHeader) itemsEnd else bodySource.size)
        } else {
            bodySource
        }
        var pendingDescription: String? = null
        sourceSlice.forEach { row ->
            val amounts = itemRegex.findAll(row).toList()
            if (amounts.isEmpty() || row.contains("TOTAL", ignoreCase = true)) {
                if (!row.contains("TOTAL", ignoreCase = true) && row.length > 8) {
                    pendingDescription = if (pendingDescription.isNullOrBlank()) row else "$pendingDescription $row"
                }
                return@forEach
            }
            val desc = listOfNotNull(
                pendingDescription,
                row.replace(itemRegex, "").trim(' ', '\n')
            ).joinToString(" ").trim()
            val item = JSONObject().apply {
                put("description", desc.ifBlank { JSONObject.NULL })
                put("line_total", normalizeMoney(amounts.last().value) ?: JSONObject.NULL)
                val qtyMatch = Regex("\\b(\\d+(?:[.,]\\d+)?)\\s*([A-Z]{2,3})?\\b", RegexOption.IGNORE_CASE).find(row)
                if (qtyMatch != null) {
                    put("quantity", qtyMatch.groupValues[1].replace(',', '.'))
                    put("unidad", qtyMatch.groupValues.getOrNull(2)?.takeIf { it.isNotBlank() }?.uppercase(Locale.getDefault()) ?: JSONObject.NULL)
                } else {
                    put("quantity", JSONObject.NULL)
                    put("unidad", JSONObject.NULL)
                }
            }
            items.put(item)
            pendingDescription = null
        }
        // Fallback when no row had an amount: service lines and distinct standalone numbers from 1
        // to 300 are paired by position into at most 5 items without totals.
        if (items.length() == 0) {
            val serviceLines = sourceSlice.filter { line ->
                val ls = simplifyForMatch(line)
                ls.contains("SERVICIO PLAN CORPORATIVO") || ls.contains("TRANSMISION DE DATOS")
            }
            val numericCandidates = sourceSlice
                .mapNotNull { line ->
                    line.trim().takeIf { it.matches(Regex("\\d{1,3}")) }?.toIntOrNull()?.takeIf { it in 1..300 }?.toString()
                }
                .distinct()
            val fallbackCount = maxOf(serviceLines.size, numericCandidates.size).coerceAtMost(5)
            repeat(fallbackCount) { index ->
                items.put(
                    JSONObject().apply {
                        put("description", serviceLines.getOrNull(index) ?: JSONObject.NULL)
                        put("quantity", numericCandidates.getOrNull(index) ?: JSONObject.NULL)
                        put("unidad", JSONObject.NULL)
                        put("line_total", JSONObject.NULL)
                    }
                )
            }
        }
        val indexedItemsCount = extractIndexedItemCount(bodySource)
        if (indexedItemsCount > 0 && items.length() > indexedItemsCount) {
            while (items.length() > indexedItemsCount) {
                items.remove(items.length() - 1)
            }
        }
        json.put("items", items)
        if (items.length() > 0) {
            addSection(sections, "Detalle", "Items detectados", items.length().toString())
        }
        json.put("secciones", sections)
        json.put("schema_version", 2)
        json.put("ok", true)
        return json
    }

    /**
     * Normalizes text for matching. Text is uppercased and accents are removed, though Ñ is kept;
     * slashes, colons, dashes and underscores become spaces, dots are removed and spaces
     * collapsed. "Nro. Cuota:" becomes "NRO CUOTA". "V.Unit" becomes "VUNIT" but "V. Unit" becomes
     * "V UNIT", so several callers test both forms.
     */
    private fun simplifyForMatch(text: String): String {
        return text.uppercase(Locale.getDefault())
            .replace('\u00C1', 'A')
            .replace('\u00C9', 'E')
            .replace('\u00CD', 'I')
            .replace('\u00D3', 'O')
            .replace('\u00DA', 'U')
            .replace('\u00DC', 'U')

            .replace("", "")
            .replace("/", " ")
            .replace(":", " ")
            .replace("-", " ")
            .replace("_", " ")
            .replace(".", "")
            .replace("", "")

            .replace(Regex("\\s+"), " ")
            .trim()
    }
    /**
     * A match needs a space before the keyword, so a value starting with the keyword does not
     * count. Used to reject company names read as Cliente or Motivo.
     */
    private fun looksLikeCompanyName(value: String): Boolean {

        val normalized = simplifyForMatch(value)

        return normalized.contains(" SOCIEDAD") ||
                normalized.contains(" EMPRESA") ||
                normalized.contains(" COMPANIA")
    }
    /**
     * Groups lines under the last tag seen; a tag must be the whole trimmed line, in any case.
     * Blank lines and lines before the first tag are dropped. A tag without lines still gets an
     * empty list, and a tag repeated later continues its earlier list.
     */
    private fun extractTaggedSections(rawText: String): Map<String, List<String>> {

        val sections = LinkedHashMap<String, MutableList<String>>()

        var current: String? = null

        rawText.split('\n').forEach { originalLine ->

            val line = originalLine.trim()

            if (line.isBlank()) return@forEach

            val tagMatch =
                Regex(
                    """^\[(GENERAL|ENCABEZADO|CUERPO|PIE)]$""",
                    RegexOption.IGNORE_CASE
                ).find(line)

            if (tagMatch != null) {

                current = when (tagMatch.groupValues[1].uppercase(Locale.getDefault())) {

                    "GENERAL" -> "general"

                    "ENCABEZADO" ->
                        "encabezado"

                    "CUERPO" ->
                        "cuerpo"

                    "PIE" ->
                        "pie"

                    else -> null
                }

                current?.let { key ->
                    sections.getOrPut(key) { mutableListOf() }
                }

                return@forEach
            }

            current?.let { key ->
                sections.getOrPut(key) { mutableListOf() }.add(line)
            }
        }

        return sections
    }

    /**
     * For the label OBSERVACION, text after a colon on the same line wins if longer than 3
     * characters. Otherwise up to two following lines are gathered until one contains a stop word,
     * preferring a line with both MANTENIMIENTO and PERIODO. Without a usable label, the first
     * line with both words is returned. Results are cut to 180 characters.
     */
    private fun extractObservation(lines: List<String>): String? {
        val labels = listOf(
            "OBSERVACION"
        )
        for (index in lines.indices) {
            val line = lines[index]
            val normalized = simplifyForMatch(line)
            if (labels.any { normalized.contains(simplifyForMatch(it)) }) {
                val inline = line.substringAfter(":", "").trim()
                if (inline.isNotBlank() && inline.length > 3) {
                    return inline
                }
                val block = mutableListOf<String>()
                for (cursor in index + 1 until min(lines.size, index + 3)) {
                    val candidate = lines[cursor].trim()
                    if (candidate.isBlank() || listOf("TOTAL", "MONTO", "FECHA", "COTIZACION", "FACTURA", "REPRESENTACION").any { simplifyForMatch(candidate).contains(it) }) {
                        break
                    }
                    block += candidate
                }
                if (block.isNotEmpty()) {
                    return block.firstOrNull { simplifyForMatch(it).contains("MANTENIMIENTO") && simplifyForMatch(it).contains("PERIODO") }
                        ?.takeIf { it.isNotBlank() }
                        ?.take(180)
                        ?: block.joinToString(" ").trim().take(180)
                }
            }
        }
        val inlinePeriod = lines.firstOrNull {
            val normalized = simplifyForMatch(it)
            normalized.contains("MANTENIMIENTO") && normalized.contains("PERIODO")
        }
        if (!inlinePeriod.isNullOrBlank()) {
            return inlinePeriod.take(180)
        }
        return null
    }
    private fun extractIndexedItemCount(lines: List<String>): Int {
        if (lines.isEmpty()) return 0
        val standaloneNumbers = lines.mapNotNull { line ->
            val trimmed = line.trim()
            if (Regex("\\d{1,3}").matches(trimmed)) trimmed.toIntOrNull() else null
        }
        val plausibleSequence = standaloneNumbers.filter { it in 1..20 }
        if (plausibleSequence.isEmpty()) return 0
        val maxNumber = plausibleSequence.maxOrNull() ?: return 0
        val containsStart = plausibleSequence.contains(1)
        return if (containsStart && maxNumber in 1..10) maxNumber else 0
    }
    /**
     * Finds a line containing a legal-form abbreviation (S.A.C., S.A., E.I.R.L., S.R.L., with
     * optional dots and spaces) and none of the excluded words. Lines from six before to two after
     * the first FACTURA ELECTRONICA line are tried first, then all lines from the top.
     */
    private fun extractProvider(lines: List<String>): String? {
        val regex = Regex("\\b(?:S\\.?\\s?A\\.?\\s?C|S\\.?\\s?A|E\\.?\\s?I\\.?\\s?R\\.?\\s?L|S\\.?\\s?R\\.?\\s?L)\\b\\.?", RegexOption.IGNORE_CASE)
        val badWords = listOf("CONSULTE DOCUMENTO", "FACTURA ELECTRONICA", "BOLETA", "EMAIL", "TELEFON")
        val emitterIndex = lines.indexOfFirst { simplifyForMatch(it).contains("FACTURA ELECTRONICA") }
        if (emitterIndex >= 0) {
            val start = max(0, emitterIndex - 6)
            val end = min(lines.lastIndex, emitterIndex + 2)
            for (index in start..end) {
                val raw = lines[index].trim()
                val normalized = simplifyForMatch(raw)
                if (regex.containsMatchIn(raw) && badWords.none { normalized.contains(it) }) {
                    return raw
                }
            }
        }
        return lines.firstOrNull { raw ->
            val normalized = simplifyForMatch(raw)
            regex.containsMatchIn(raw) && badWords.none { normalized.contains(it) }
        }
    }
    /**
     * Takes the first standalone 1-3 digit number on a label line, else on one of the next three
     * lines; label lines with no number nearby are passed over.
     */
    private fun extractIntegerByLabel(lines: List<String>, labels: List<String>): String? {
        for (index in lines.indices) {
            val normalized = simplifyForMatch(lines[index])
            if (labels.any { normalized.contains(simplifyForMatch(it)) }) {
                Regex("\\b\\d{1,3}\\b").find(lines[index])?.value?.let { if (it.isNotBlank()) return it }
                for (offset in 1..3) {
                    val next = lines.getOrNull(index + offset) ?: continue
                    val value = Regex("\\b\\d{1,3}\\b").find(next)?.value.orEmpty()
                    if (value.isNotBlank()) return value
                }
            }
        }
        return null
    }
    /**
     * Same search as extractIntegerByLabel, but for a day/month/four-digit-year date with slash,
     * dash or dot separators, returned with slashes.
     */
    private fun extractDateByLabel(lines: List<String>, labels: List<String>): String? {
        val regex = Regex("([0-3]?\\d[\\/\\-.][0-1]?\\d[\\/\\-.]\\d{4})")
        for (index in lines.indices) {
            val normalized = simplifyForMatch(lines[index])
            if (labels.any { normalized.contains(simplifyForMatch(it)) }) {
                regex.find(lines[index])?.groupValues?.get(1)?.let {
                    if (it.isNotBlank()) return it.replace('.', '/').replace('-', '/')
                }
                for (offset in 1..3) {
                    val inline = lines.getOrNull(index + offset) ?: continue
                    regex.find(inline)?.groupValues?.get(1)?.let {
                        if (it.isNotBlank()) return it.replace('.', '/').replace('-', '/')
                    }
                }
            }
        }
        return null
    }
    /**
     * Prefers a number directly followed by %, on the label line or the next three. On a following
     * line, a bare number is also accepted unless it reads 0 or 00. Decimal commas become dots.
     */
    private fun extractPercentByLabel(lines: List<String>, labels: List<String>): String? {
        val regex = Regex("(\\d{1,3}(?:[.,]\\d{1,2})?)\\s*%")
        for (index in lines.indices) {
            val normalized = simplifyForMatch(lines[index])
            if (labels.any { normalized.contains(simplifyForMatch(it)) }) {
                regex.find(lines[index])?.groupValues?.get(1)?.let {
                    if (it.isNotBlank()) return it.replace(',', '.')
                }
                for (offset in 1..3) {
                    val next = lines.getOrNull(index + offset) ?: continue
                    regex.find(next)?.groupValues?.get(1)?.let {
                        if (it.isNotBlank()) return it.replace(',', '.')
                    }
                    Regex("\\b\\d{1,3}(?:[.,]\\d{1,2})?\\b").find(next)?.value?.let {
                        if (it.isNotBlank() && it != "00" && it != "0") return it.replace(',', '.')
                    }
                }
            }
        }
        return null
    }

    /**
     * Every 11-digit number is a candidate, ranked by the words around its line. maxByOrNull keeps
     * the first of equal scores, so the earliest such number wins a tie.
     */
    private fun extractRuc(lines: List<String>, provider: String?): String? {
        val candidates = mutableListOf<Pair<String, Int>>()
        lines.forEachIndexed { idx, line ->
            Regex("\\b\\d{11}\\b").findAll(line).forEach { m ->
                candidates += m.value to idx
            }
        }
        if (candidates.isEmpty()) return null

        return candidates.maxByOrNull { (_, idx) ->
            extractRucScore(provider, lines, idx)
        }?.first
    }

    /**
     * Same date pattern as extractDateByLabel, without a label, returned with slashes.
     */
    private fun extractDate(text: String): String? {
        val match = Regex("([0-3]?\\d[\\/\\-.][0-1]?\\d[\\/\\-.]\\d{4})").find(text) ?: return null
        return match.groupValues[1].replace('.', '/').replace('-', '/')
    }

    /**
     * Scores the line and the two lines above and below it: RUC +4, FACTURA or BOLETA +2, CLIENTE
     * or SEÑOR -3, COMPAÑIA -1, and +3 for the first 8 characters of the simplified provider name.
     * A number next to RUC and FACTURA ELECTRONICA scores 6, and a CLIENTE line within two lines
     * brings it to 3.
     */
    private fun extractRucScore(provider: String?, lines: List<String>, idx: Int): Int {
        val context = buildString {
            for (i in max(0, idx - 2)..min(lines.lastIndex, idx + 2)) {
                append(' ')
                append(simplifyForMatch(lines[i]))
            }
        }
        var score = 0
        if (context.contains("RUC")) score += 4
        if (context.contains("FACTURA") || context.contains("BOLETA")) score += 2
        if (context.contains("CLIENTE") || context.contains("SENOR") || context.contains("SEÑOR")) score -= 3
        if (context.contains("COMPANIA") || context.contains("COMPAÑIA")) score -= 1
        if (!provider.isNullOrBlank() && context.contains(simplifyForMatch(provider).take(8))) score += 3
        return score
    }

    /**
     * Labels are tried in the given order over the whole range, so the first label found anywhere
     * beats later labels that appear earlier in the text. On a matching line the last amount is
     * taken; failing that, the last amount of the first line among the next three that has one,
     * inside the range. Start and end are clamped, so out-of-range indexes are tolerated.
     */
    private fun findMoneyByLabel(
        lines: List<String>,
        labels: List<String>,
        start: Int = 0,
        end: Int = lines.lastIndex,
        lookAheadLines: Int = 3
    ): String? {
        if (lines.isEmpty()) return null
        val safeStart = start.coerceIn(0, lines.lastIndex)
        val safeEnd = end.coerceIn(safeStart, lines.lastIndex)
        val normalizedLabels = labels.map { simplifyForMatch(it) }
        for (label in normalizedLabels) {
            for (i in safeStart..safeEnd) {
                val normalizedLine = simplifyForMatch(lines[i])
                if (normalizedLine.contains(label)) {
                    val inline = extractLastMoney(lines[i])
                    if (!inline.isNullOrBlank()) return inline
                    for (offset in 1..lookAheadLines) {
                        val j = i + offset
                        if (j > safeEnd) break
                        val value = extractLastMoney(lines.getOrNull(j) ?: "")
                        if (!value.isNullOrBlank()) return value
                    }
                }
            }
        }
        return null
    }

    /**
     * Each source is searched whole and in order; an empty source is skipped.
     */
    private fun findMoneyByLabelAcrossSources(labels: List<String>, vararg sources: List<String>): String? {
        for (source in sources) {
            if (source.isEmpty()) continue
            val value = findMoneyByLabel(source, labels, 0, source.lastIndex)
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    /**
     * Reads the tax summary in two ways and keeps the better one. First, each label takes the last
     * amount on its own line, or the first amount below it before another label. Then all amounts
     * from the first label down are lined up against the labels in line order at every offset and
     * scored. Finally, consistency rules correct known mix-ups. Values are two-decimal strings.
     */
    private fun extractTaxBlockAmounts(
        lines: List<String>,
        start: Int,
        end: Int,
        detailMoneySignals: Set<String>
    ): Map<String, String> {
        if (lines.isEmpty()) return emptyMap()
        val safeStart = start.coerceIn(0, lines.lastIndex)
        val safeEnd = end.coerceIn(safeStart, lines.lastIndex)

        val labelMap = listOf(
            "op_gratuita" to listOf("TOTAL OP GRATUITA", "OP GRATUITA"),
            "op_exonerada" to listOf("TOTAL OP EXONERADA", "OP EXONERADA"),
            "op_inafecta" to listOf("TOTAL OP INAFECTA", "OP INAFECTA"),
            "op_gravada" to listOf("TOTAL OP GRAVADO", "TOTAL OP GRAVADA", "OP GRAVADO"),
            "descuento" to listOf("TOTAL DESCUENTO", "DESCUENTO"),
            "isc" to listOf("ISC"),
            "igv" to listOf("IGV"),
            "importe_total" to listOf("IMPORTE TOTAL"),
            "percepcion" to listOf("PERCEPCION"),
            "total_pagar" to listOf("TOTAL A PAGAR", "TOTAL PAGAR")
        )

        // Tests one line against every label list; used to end the search below a label.
        fun isAnyLabel(line: String): Boolean {
            val normalizedLine = simplifyForMatch(line)
            return labelMap.any { (_, labels) -> labels.any { normalizedLine.contains(it) } }
        }

        // Keys are matched as substrings of the simplified line, so one line can register several
        // keys.
        val foundLabels = mutableListOf<Pair<String, Int>>()
        for (i in safeStart..safeEnd) {
            val normalizedLine = simplifyForMatch(lines[i])
            for ((key, labels) in labelMap) {
                if (labels.any { normalizedLine.contains(it) }) foundLabels.add(key to i)
            }
        }
        if (foundLabels.isEmpty()) return emptyMap()

        val byLabel = mutableMapOf<String, String>()
        // Only the first line of each key is kept, and keys are ordered by that line; this order
        // drives the positional matching below.
        val sortedPositions = foundLabels.distinctBy { it.first }.sortedBy { it.second }
        val orderedKeys = sortedPositions.map { it.first }
        sortedPositions.forEachIndexed { idx, (key, lineIndex) ->
            if (byLabel.containsKey(key)) return@forEachIndexed
            val inline = extractLastMoney(lines[lineIndex])
            if (!inline.isNullOrBlank()) {
                byLabel[key] = inline
                return@forEachIndexed
            }
            // Look below the label, up to the line after the next label, stopping at any other label
            val nextLabelIndex = sortedPositions.getOrNull(idx + 1)?.second ?: min(safeEnd, lineIndex + 8)
            // The search below a label covers the next line through the line after the next label,
            // or up to eight lines on for the last label. The first line is read even if it holds
            // a label; later label lines end the search.
            val from = lineIndex + 1
            val to = min(safeEnd, nextLabelIndex + 1)
            var below: String? = null
            for (j in from..to) {
                val candidateLine = lines.getOrNull(j) ?: continue
                if (j > from && isAnyLabel(candidateLine)) break
                val value = extractLastMoney(candidateLine)
                if (!value.isNullOrBlank()) {
                    below = value
                    break
                }
            }
            if (!below.isNullOrBlank()) byLabel[key] = below
        }

        val stoppers = listOf("SON", "OPERACION SUJETA", "RUC", "FACTURA", "BOLETA", "MONEDA", "FORMA DE PAGO")
        val amountSequence = mutableListOf<String>()
        // Collects every amount from the first label line to the end of the range, stopping at a
        // line that starts with a stop word such as SON.
        for (i in sortedPositions.first().second..safeEnd) {
            val line = lines[i].trim()
            val normalizedLine = simplifyForMatch(line)

            // Stop at labels or headers
            if (stoppers.any { normalizedLine.startsWith(it) }) break

            // Allow some OCR noise in number-like tokens (O/Q/D read instead of digits, comma decimal)
            val moneyRegex = Regex("((?:[0-9OQDd]{1,3}[.,])*[0-9OQDd]+[.,][0-9OQDd]{2})")
            // "1.525,42" also becomes 1525.42: the comma turns into a dot, and the dot before
            // three digits and a dot is then removed. Tokens that still do not look like money are
            // dropped.
            val amounts = moneyRegex.findAll(line)
                .mapNotNull { match ->
                    match.value
                        .replaceFirst(Regex("^[OQDd]([.,])"), "0$1")
                        .replace(" ", "")
                        .replace(",", ".")
                        .replace("O", "0")
                        .replace("Q", "0")
                        .replace("D", "0")
                        .replace("d", "0")
                        // Thousands separators go, so "1,525.42" reads 1525.42.
                        .replace(Regex("\\.(?=\\d{3}\\.)"), "")
                        .takeIf { Regex("^(?:\\d{1,3}[.,])*\\d+[.,]\\d{2}$").matches(it) && it.toDoubleOrNull() != null }
                }
                .toList()
            if (amounts.isNotEmpty()) {
                amountSequence.addAll(amounts)
            }
        }

        // Checked over all lines passed in, not only the label range.
        val hasItemHeaderNearby = lines.any { line ->
            val normalized = simplifyForMatch(line)
            normalized.contains("V UNIT") || normalized.contains("VUNIT") ||
                normalized.contains("DESCUENTO") || normalized.contains("ITEM") ||
                normalized.contains("CANTIDAD") || normalized.contains("DESCRIPCION")
        }

        // Slides the ordered keys over the amounts. Keys op_gravada, igv, importe_total with
        // amounts 10.00, 200.00, 36.00, 236.00: offset 0 scores 4. Offset 1 (200.00, 36.00,
        // 236.00) scores 38, because gravada plus IGV equals the total and IGV is 18 percent of
        // gravada.
        if (amountSequence.size >= orderedKeys.size) {
            var positional: Map<String, String> = emptyMap()
            var bestScore = Int.MIN_VALUE
            for (startOffset in 0..(amountSequence.size - orderedKeys.size)) {
                val candidate = orderedKeys
                    .mapIndexed { idx, key -> key to amountSequence[startOffset + idx] }
                    .toMap()
                var candidateScore = scoreTaxSummaryCandidate(candidate)

                // With an item table header present, starting at the first amount likely picks item values
                if (hasItemHeaderNearby && startOffset == 0) {
                    candidateScore -= 6
                }

                // Gratuita and exonerada both reading 300.00 is treated as a misalignment
                if (candidate["op_gratuita"] == "300.00" && candidate["op_exonerada"] == "300.00") {
                    candidateScore -= 10
                }

                // Minus 8 for each of gratuita, exonerada, inafecta and descuento that equals an
                // amount repeated in the item rows.
                val penalty = listOf("op_gratuita", "op_exonerada", "op_inafecta", "descuento")
                    .count { key ->
                        val value = candidate[key]
                        value != null && detailMoneySignals.contains(value)
                    } * 8

                candidateScore -= penalty
                if (candidateScore > bestScore) {
                    bestScore = candidateScore
                    positional = candidate
                }
            }

            if (positional.isNotEmpty()) {
                // Positional values replace the label values only when they score strictly higher;
                // otherwise they only fill keys the labels left empty.
                val labelScore = scoreTaxSummaryCandidate(byLabel)
                if (bestScore > labelScore) {
                    byLabel.clear()
                    byLabel.putAll(positional)
                } else {
                    positional.forEach { (key, value) ->
                        if (!byLabel.containsKey(key)) {
                            byLabel[key] = value
                        }
                    }
                }
            }
        }

        // The corrections below use the values as parsed before any of them runs.
        val data = byLabel.toMutableMap()
        val opInafecta = data["op_inafecta"]?.toDoubleOrNull()
        val opGravada = data["op_gravada"]?.toDoubleOrNull()
        val igv = data["igv"]?.toDoubleOrNull()
        val importeTotal = data["importe_total"]?.toDoubleOrNull()
        val totalPagar = data["total_pagar"]?.toDoubleOrNull()
        val percepcion = data["percepcion"]?.toDoubleOrNull()
        val descuento = data["descuento"]?.toDoubleOrNull()

        // Gravada is empty but inafecta plus IGV gives the total, so the inafecta amount is really gravada.
        if ((opGravada ?: 0.0) <= 0.0 && (opInafecta ?: 0.0) > 0.0 && igv != null && importeTotal != null) {
            // Inafecta 200.00, IGV 36.00 and total 236.00 differ by 0, within the allowed 3.00, so
            // 200.00 moves to gravada and inafecta becomes 0.00.
            if (Math.abs(opInafecta!! + igv - importeTotal) <= 3.0) {
                data["op_gravada"] = String.format(Locale.US, "%.2f", opInafecta)
                data["op_inafecta"] = "0.00"
            }
        }

        // A discount that repeats a detail amount, or one without any gravada base, is discarded.
        val discountTrap = if (data["descuento"] != null && detailMoneySignals.contains(data["descuento"])) {
            // The second test uses the gravada value from before the move above.
            true
        } else {
            (descuento ?: 0.0) > 0.0 && (opGravada ?: 0.0) <= 0.0 && (opInafecta ?: 0.0) > 0.0
        }

        if (discountTrap) {
            data["descuento"] = "0.00"
        }

        // If Percepcion exists but importe total matches total pagar, maybe perception is 0.
        if (percepcion != null && totalPagar != null && importeTotal != null) {
            // Importe total 236.00 and total a pagar 236.50 are within 1.00, so percepción becomes
            // 0.00.
            if (Math.abs(importeTotal - totalPagar) <= 1.0) {
                data["percepcion"] = "0.00"
            }
        }

        // If total pagar is significantly larger than importeTotal, something is wrong.
        if (totalPagar != null && importeTotal != null && totalPagar > importeTotal + 2.0) {
            // Importe total 236.00 with total a pagar 250.00 sets total a pagar to 236.00; a
            // difference up to 2.00 is left alone.
            data["total_pagar"] = String.format(Locale.US, "%.2f", importeTotal)
        }

        return data
    }

    private fun extractTaxBlockAmountsMatch(match: MatchResult): String? {
        return normalizeMoney(match.value)
    }

    /**
     * Collects normalized amounts from the item range, skipping tax summary lines, and returns
     * those seen at least twice. Rows "CABLE 10.00 10.00" and "PLUG 5.00" give {10.00}. A one-line
     * range or an empty list gives an empty set.
     */
    private fun collectRepeatedMoneySignals(lines: List<String>, startIndex: Int, endIndex: Int): Set<String> {
        if (lines.isEmpty()) return emptySet()
        val start = startIndex.coerceIn(0, lines.lastIndex)
        val end = endIndex.coerceIn(start, lines.lastIndex)
        if (end <= start) return emptySet()
        val amounts = mutableListOf<String>()
        val numRegex = Regex("((?:[0-9OQDd]{1,3}[.,])*[0-9OQDd]+[.,][0-9OQDd]{2})")
        var i = start
        while (i <= end) {
            val line = lines[i]
            val simple = simplifyForMatch(line)
            if (simple.contains("TOTAL OP") || simple.contains("IGV") || simple.contains("ISC") || simple.contains("IMPORTE TOTAL")) { i++; continue }
            for (m in numRegex.findAll(line)) {
                val amt = normalizeMoney(m.value)
                if (amt != null) amounts.add(amt)
            }
            i++
        }
        val freq = amounts.groupingBy { it }.eachCount()
        // keep amounts that appear at least twice
        return freq.filter { it.value >= 2 }.keys
    }

    /**
     * Scores a key-to-amount assignment for plausibility. Higher is better, and the score is only
     * compared with other candidates, never with a fixed limit.
     */
    private fun scoreTaxSummaryCandidate(candidate: Map<String, String>): Int {
        val total = candidate["total_pagar"]?.toDoubleOrNull()
        val importeTotal = candidate["importe_total"]?.toDoubleOrNull()
        val opGravada = candidate["op_gravada"]?.toDoubleOrNull()
        val igv = candidate["igv"]?.toDoubleOrNull()
        val percepcion = candidate["percepcion"]?.toDoubleOrNull()
        val opGratuita = candidate["op_gratuita"]?.toDoubleOrNull()
        val opExonerada = candidate["op_exonerada"]?.toDoubleOrNull()
        val opInafecta = candidate["op_inafecta"]?.toDoubleOrNull()
        val descuento = candidate["descuento"]?.toDoubleOrNull()
        val isc = candidate["isc"]?.toDoubleOrNull()
    var score = 0

        // Prefer whenever total pagar is present (strong signal)
        if (total != null && total > 0.0) score += 10 else score -= 8
        // If importe_total is present, add moderate score
        if (importeTotal != null && importeTotal > 0.0) score += 8 else score -= 6
        // If total pagar exists and is not wildly greater than importe_total, add score
        if (importeTotal != null && total != null && total <= importeTotal + 1.0) score += 8
        // Percepción not above total a pagar plus 1.00 adds 4.
        if (percepcion != null && total != null && percepcion <= total + 1.0) score += 4

        // The strongest signal, worth up to 28. Gravada plus IGV within 2.50 of importe total adds
        // 20, within 8.00 adds 8, and further off costs 6; an IGV of 15 to 21 percent of gravada
        // adds 8.
        if (opGravada != null && igv != null && importeTotal != null) {
            val sum = opGravada + igv
            val falta = kotlin.math.abs(sum - importeTotal)
            // Allow small differences (rounding) as a match
            if (falta <= 2.5) score += 20
            else if (falta <= 8.0) score += 8 else score -= 6
            if (opGravada > 0.0) {
                val ratio = igv / opGravada
                if (ratio in 0.15..0.21) score += 8
            }
        }

        // Small positive if other tax fields are zero/absent
        if ((opGratuita ?: 0.0) == 0.0) score += 2
        if ((opExonerada ?: 0.0) == 0.0) score += 2
        if ((opInafecta ?: 0.0) == 0.0) score += 2
        if ((descuento ?: 0.0) == 0.0) score += 2
        if ((isc ?: 0.0) == 0.0) score += 2

        return score
    }

    /**
     * With a quota label, scans at most 18 lines from it. Lines before a MONTO heading are
     * skipped, and the first line after it with amounts gives the first of them; a detraction, RUC
     * or FACTURA line ends the scan. Without a label, or when nothing is found, the Monto Cuota
     * and Importe Cuota labels are searched instead.
     */
    private fun extractMontoCuota(lines: List<String>): String? {
        val quotaIndex = lines.indexOfFirst {
            it.contains("Nro. Cuota", true) ||
                it.contains("Nro Cuota", true) ||
                it.contains("Numero Cuota", true)
        }
        if (quotaIndex < 0) {
            return findMoneyByLabel(lines, listOf("Monto Cuota", "Importe Cuota"))
        }

        val blockStopMarkers = listOf("DETRACCION", "% DETRACCION", "MONTO DETRACCION", "RUC", "FACTURA")
        var seenMonto = false

        val candidates = mutableListOf<String>()
        for (j in quotaIndex..minOf(lines.lastIndex, quotaIndex + 18)) {
            val simple = simplifyForMatch(lines[j])
            if (blockStopMarkers.any { simple.contains(it) }) break

            if (simple == "MONTO" || simple.startsWith("MONTO ")) {
                seenMonto = true
                continue
            }

            if (seenMonto) {
                val lineCandidates = Regex("((?:\\d{1,3}[.,])*\\d+[.,]\\d{2})")
                    .findAll(lines[j])
                    .mapNotNull { normalizeMoney(it.value) }
                    .toList()
                if (lineCandidates.isNotEmpty()) {
                    candidates.addAll(lineCandidates)
                    break
                }
            }
        }

        return candidates.firstOrNull() ?: findMoneyByLabel(lines, listOf("Monto Cuota", "Importe Cuota"))
    }

    /**
     * Takes the last amount on the label line and on each of the next four lines and returns the
     * largest, so 12.00 and 400.00 near the label give 400.00. Empty input runs no loop and ends
     * in the label search, which returns null for an empty list.
     */
    private fun extractMontoDetraccion(lines: List<String>, startIndex: Int): String? {
        val start = startIndex.coerceIn(0, lines.lastIndex.coerceAtLeast(0))
        for (i in start..lines.lastIndex) {
            val simple = simplifyForMatch(lines[i])
            if (simple.contains("MONTO DETRACCION") || simple.contains("IMPORTE NETO")) {
                val moneyGroup = mutableListOf<String>()
                val sameLine = extractLastMoney(lines[i])
                if (sameLine != null) {
                    moneyGroup.add(sameLine)
                }
                for (offset in 1..4) {
                    val nextLine = lines.getOrNull(i + offset) ?: continue
                    val amount = extractLastMoney(nextLine)
                    if (amount != null) {
                        moneyGroup.add(amount)
                    }
                }
                if (moneyGroup.isNotEmpty()) {
                    return moneyGroup.maxByOrNull { it.toDoubleOrNull() ?: 0.0 }
                }
            }
        }
        return findMoneyByLabel(lines, listOf("Monto detraccion", "Monto detracci\u00f3n", "Importe Neto"), start, lines.lastIndex)
    }

    /**
     * A line starting with SON is the anchor. Text after its colon counts if longer than 8
     * characters and containing a letter. Otherwise, one of the next two lines counts if it is
     * longer than 8 characters, has a letter and names a currency.
     */
    private fun extractAmountInWords(lines: List<String>): String? {
        for (i in lines.indices) {
            val line = lines[i]
            val simple = simplifyForMatch(line)
            if (!simple.startsWith("SON")) continue

            val inline = line.substringAfter(":", "").trim()
            if (inline.length > 8 && inline.any { it.isLetter() } && !inline.matches(Regex("\\d+"))) return inline

            for (j in (i + 1)..minOf(lines.lastIndex, i + 2)) {
                val candidate = lines[j].trim()
                val candidateSimple = simplifyForMatch(candidate)
                val hasCurrency = candidateSimple.contains("SOLES") || candidateSimple.contains("DOLARES") ||
                    candidateSimple.contains("PEN") || candidateSimple.contains("USD")
                if (candidate.length > 8 && candidate.any { it.isLetter() } && hasCurrency) {
                    return candidate
                }
            }
        }
        return null
    }

    /**
     * Tries the money-like tokens from the last one backwards and returns the first that
     * normalizeMoney accepts, so a trailing 0.00 is skipped in favour of the amount before it.
     */
    private fun extractLastMoney(text: String): String? {
        val matches = Regex("((?:[0-9OQDd]{1,3}[.,])*[0-9OQDd]+[.,][0-9OQDd]{2})").findAll(text).toList()
        if (matches.isEmpty()) return null
        for (match in matches.asReversed()) {
            val normalized = normalizeMoney(match.value)
            if (!normalized.isNullOrBlank()) return normalized
        }
        return null
    }

    /**
     * Turns an OCR token into a two-decimal amount with a dot. Letters that look like digits are
     * mapped first, then everything but digits, commas and dots is removed. When both separators
     * occur, the later one is the decimal point; with one kind only, it is decimal only if exactly
     * two digits follow. "1.234,56" gives 1234.56, "1,234" gives 1234.00, "12,50" gives 12.50 and
     * "O.5O" gives 0.50. Zero and values above 9,999,999.99 give null.
     */
    private fun normalizeMoney(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var cleaned = raw
            .replace('O', '0')
            .replace('o', '0')
            .replace('Q', '0')
            .replace('q', '0')
            .replace('D', '0')
            .replace('d', '0')
            .replace('S', '5')
            .replace('s', '5')
            .replace('Z', '2')
            .replace('z', '2')
            .replace('B', '8')
            .replace('b', '8')
            .replace('I', '1')
            .replace('i', '1')
            .replace('l', '1')
            .replace('L', '1')
            .replace('T', '7')
            .replace('t', '7')

        cleaned = cleaned.replace(Regex("[^0-9,\\.]"), "")
        if (cleaned.isBlank()) return null
        if (!cleaned.any { it.isDigit() }) return null

        // A leading separator gets a 0 in front, so ".50" reads as 0.50.
        if (cleaned.startsWith(".")) cleaned = "0$cleaned"
        if (cleaned.startsWith(",")) cleaned = "0$cleaned"

        val lastComma = cleaned.lastIndexOf(',')
        val lastDot = cleaned.lastIndexOf('.')
        cleaned = when {
            lastComma >= 0 && lastDot >= 0 -> {
                if (lastComma > lastDot) {
                    cleaned.replace(".", "").replace(',', '.')
                } else {
                    cleaned.replace(",", "")
                }
            }
            lastComma >= 0 -> {
                val decimals = cleaned.length - lastComma - 1
                if (decimals == 2) cleaned.replace(',', '.') else cleaned.replace(",", "")
            }
            lastDot >= 0 -> {
                val decimals = cleaned.length - lastDot - 1
                if (decimals != 2) cleaned.replace(".", "") else cleaned
            }
            else -> cleaned
        }.trim()

        val value = cleaned.toDoubleOrNull() ?: return null
        if (value <= 0.0) return null
        if (value > 9999999.99) return null

        return String.format(Locale.US, "%.2f", value)
    }

    /**
     * Splits the history string back into entries, newest first, and drops blank ones; no stored
     * history gives an empty list.
     */
    private fun loadHistory(): List<String> {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val raw = prefs.getString(ocrKey, null) ?: return emptyList()
        return raw.split("||").filter { it.isNotBlank() }
    }

    /**
     * Appends one timestamped line per call to a private file, which readOcrLog in the companion
     * returns whole. Failures go to Logcat, so logging never throws.
     */
    private fun writeOcrLog(message: String) {
        try {
            val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(java.util.Date())
            val line = "$ts - $message\n"
            openFileOutput("last_ocr_log.txt", Context.MODE_APPEND).use { it.write(line.toByteArray()); it.flush() }
        } catch (e: Exception) {
            Log.e("OCR", "writeOcrLog error: ${e.message}")
        }
    }

    private fun isPositive(d: Double): Boolean {
        return d > 0.0
    }

    /**
     * Derives a health URL and logs the outcome of a GET to it, nothing more. "base/ocr" becomes
     * "base/health", "base/" becomes "base/health", and anything else gets "/health" appended. The
     * answer arrives on an OkHttp thread and is only written to the OCR log.
     */
    fun testFallbackUrl(url: String) {
        // Perform a lightweight health check on the endpoint and log result
        if (url.isBlank()) {
            writeOcrLog("Test fallback: no URL provided")
            return
        }
        val healthUrl = if (url.endsWith("/ocr")) {
            url.replace(Regex("/ocr$"), "/health")
        } else if (url.endsWith("/")) "${url}health" else "$url/health"

        val req = Request.Builder().url(healthUrl).get().build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                writeOcrLog("Fallback health failure: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string() ?: ""
                writeOcrLog("Fallback health HTTP ${response.code}: $body")
            }
        })
    }

    private fun onStartupPermissionsResult(result: Map<*, *>) {}

    /*
     * Companion helpers that read and update the stored OCR log, extraction result,
     * section summary, suggested section and voucher list from the "g12_prefs"
     * preferences, plus the private candidate holder.
     */

    private data class OcrCandidate(
        val name: String,
        val bitmap: Bitmap,
        val rotation: Int
    )

    /**
     * Helpers that can be called with any Context. They repeat the preference file name and keys
     * as literals instead of using the activity's fields.
     */
    companion object {
        /**
         * Collapses every run of whitespace to one space and trims; applied line by line in
         * localExtractFields.
         */
        fun cleanLine(line: String): CharSequence {
            return Regex("\\s+").replace(line, " ").trim()
        }
        /**
         * Appends a clase/campo/dato object only for a non-blank value, so secciones never holds
         * empty entries.
         */
        private fun addSection(array: JSONArray, clase: String, campo: String, value: String?) {
            if (!value.isNullOrBlank()) {
                val item = JSONObject().apply {
                    put("clase", clase)
                    put("campo", campo)
                    put("dato", value)
                }
                array.put(item)
            }
        }
        // Finds a line matching one of the labels and returns the value after ':' on that line,
        // or else the following line when it passes the filters below.
        private fun findLabelValue(
            lines: List<String>,
            activity: OcrActivity,
            source: List<String> = lines,
            vararg labels: String
        ): String? {

            // Labels are tried in order and the first hit returns. A line matches when, after
            // simplifyForMatch, it equals the label or starts with the label and a space, so
            // "Codigo Cliente: 123" does not match the label Cliente.
            labels.forEach { label ->

                val normalizedLabel = activity.simplifyForMatch(label)
                source.forEachIndexed { index, line ->
                    val normalizedLine = activity.simplifyForMatch(line)
                    if (normalizedLine == normalizedLabel || normalizedLine.startsWith("$normalizedLabel ")) {
                        // Text after the first colon, trimmed of spaces and colons. A line without
                        // a colon gives an empty string and falls through to the next-line check.
                        val direct = line.substringAfter(":", "").trim(' ', ':')

                        if (direct.isNotBlank() && direct.length > 1) return direct

                        val next = source.getOrNull(index + 1)?.trim()

                        // The next line is used only when it is non-blank, has no colon, is longer
                        // than 2 characters, is not an item-table header and does not begin with a
                        // date or document-type word.
                        if (
                            !next.isNullOrBlank() &&
                            !next.contains(":") &&
                            next.length > 2
                        ) {
                            val normalizedNext = activity.simplifyForMatch(next)
                            if (listOf(
                                    "ITEM",
                                    "CANTIDAD",
                                    "DESCRIPCION"
                                ).any { normalizedNext.contains(it) }
                            ) {
                                // Moves on to the next source line, not to the next label.
                                return@forEachIndexed
                            }
                            if (listOf(
                                    "FECHA",
                                    "EMISION",
                                    "VENCIMIENTO",
                                    "FACTURA",
                                    "BOLETA"
                                ).none { normalizedNext.startsWith(it) }
                            ) {
                                return next
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Gives companion code access to the activity's private normalizeMoney and returns the
         * amount as a Double, or null.
         */
        fun parseMoneyMatch(activity: OcrActivity, candidate: MatchResult): Double? {
            return activity.normalizeMoney(candidate.value)?.toDoubleOrNull()
        }
        /**
         * Reads the voucher list into VoucherEntry values. A blank image path becomes null and a
         * missing status reads as ready. Non-object entries are skipped, and any parse error gives
         * an empty list.
         */
        fun readVoucherList(ctx: Context): List<VoucherEntry> = try {
            val prefs = ctx.getSharedPreferences("g12_prefs", MODE_PRIVATE)
            val arr = JSONArray(prefs.getString("voucher_list", "[]") ?: "[]")
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { obj ->
                    VoucherEntry(
                        id = obj.optString("id"),
                        extractionJson = obj.optString("extractionJson"),
                        imagePath = obj.optString("imagePath").takeIf { it.isNotBlank() },
                        status = obj.optString("status", "ready")
                    )
                }
            }
        } catch (e: Exception) { emptyList() }

        /**
         * Replaces the list with an empty array instead of removing the key.
         */
        fun clearVoucherList(ctx: Context) {
            ctx.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                .edit().putString("voucher_list", "[]").apply()
        }

        /**
         * Changes only the status of the first entry with the id. An unknown id changes nothing,
         * and errors are swallowed.
         */
        fun updateVoucherStatus(ctx: Context, id: String, newStatus: String) {
            try {
                val prefs = ctx.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                val arr = JSONArray(prefs.getString("voucher_list", "[]") ?: "[]")
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i)
                    if (obj != null && obj.optString("id") == id) {
                        obj.put("status", newStatus)
                        break
                    }
                }
                prefs.edit().putString("voucher_list", arr.toString()).apply()
            } catch (_: Exception) {}
        }

        /**
         * Unlike updateVoucherEntry, this leaves the status as it is.
         */
        fun updateVoucherJson(ctx: Context, id: String, newJson: String) {
            try {
                val prefs = ctx.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                val arr = JSONArray(prefs.getString("voucher_list", "[]") ?: "[]")
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i)
                    if (obj != null && obj.optString("id") == id) {
                        obj.put("extractionJson", newJson)
                        break
                    }
                }
                prefs.edit().putString("voucher_list", arr.toString()).apply()
            } catch (_: Exception) {}
        }
        /**
         * Returns the whole log file as text, or an empty string when it does not exist yet.
         */
        fun readOcrLog(context: Context): String = try {
            context.openFileInput("last_ocr_log.txt")
                .bufferedReader()
                .use { it.readText() }
        } catch (_: Exception) { "" }

        /**
         * Empty string when no result was saved yet or clearCurrentScanData removed it.
         */
        fun readLastExtractionResult(context: Context): String = try {
            val prefs = context.getSharedPreferences("g12_prefs", Context.MODE_PRIVATE)
            prefs.getString("last_ocr_result", "") ?: ""
        } catch (_: Exception) { "" }

        /**
         * Empty string when no text was saved yet or clearCurrentScanData removed it.
         */
        fun readLastOcrText(context: Context): String = try {
            context.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                .getString("last_ocr_text", "") ?: ""
        } catch (_: Exception) { "" }

        /**
         * One line such as "General:OK(120) | Encabezado:- | Cuerpo:OK(340) | Pie:-" with each
         * section's trimmed length. No stored sections, or unreadable JSON, gives the placeholder
         * text.
         */
        fun readSectionSummary(context: Context): String = try {
            val prefs = context.getSharedPreferences("g12_prefs", MODE_PRIVATE)
            val json = prefs.getString("a4_sections_text", "") ?: ""
            if (json.isBlank()) "(sin secciones A4)" else {
                val obj = JSONObject(json)
                listOf("general", "encabezado", "cuerpo", "pie").joinToString(" | ") { key ->
                    val len = obj.optString(key, "").trim().length
                    "${key.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }}:${if (len > 0) "OK($len)" else "-"}"
                }
            }
        } catch (_: Exception) { "(sin secciones A4)" }

        /**
         * Falls back to general when the key was never written.
         */
        fun readSuggestedSection(context: Context): String = try {
            context.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                .getString("a4_next_section", "general") ?: "general"
        } catch (_: Exception) { "general" }
    }
}
