package com.example.myapplication

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import com.example.myapplication.ui.theme.MyApplicationTheme
import java.io.File
import java.util.Locale
import okhttp3.OkHttpClient

class OcrActivity : ComponentActivity() {
    private val client = OkHttpClient()
    private val prefsName = "g12_prefs"
    private val ocrKey = "ocr_history"
    private val defaultOcrServerUrl = "https://ocr-server.example/api/ocr.php"
    private val a4SectionsKey = "a4_sections_text"
    private val a4NextSectionKey = "a4_next_section"
    private val pendingCaptureSectionKey = "pending_capture_section"
    private val a4Sections = listOf("general", "encabezado", "cuerpo", "pie")

    private val voucherListKey = "voucher_list"

    private var cameraImageUri: Uri? = null
    private var cameraNullRetryCount = 0
    private var pendingCaptureSection: String = "general"
    private var pendingVoucherId: String = ""
    private var manualCameraImageUri: Uri? = null

    /**
     * This returns a small in-memory bitmap with no file. It serves only as the fallback when
     * full-resolution capture fails, is cancelled or has no URI.
     */
    private val requestCameraPreview = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) {
            writeOcrLog("Camera preview returned null bitmap")
            return@registerForActivityResult
        }
        val captureSection = getPendingSection()
        writeOcrLog("Camera preview capturada correctamente")
        handleBitmap(bitmap, section = captureSection)
    }

    /**
     * Lookup order: the configured URL, then the fallback URL (copied into ocr_server_url), then
     * the default (written to both keys). After any call, ocr_server_url holds a non-blank value.
     */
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

    private val requestCamera = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (!success) {
            writeOcrLog("Camera capture canceled or failed")
            // The fallback to the low-resolution preview happens only while cameraNullRetryCount
            // is 0 or 1. The count is reset to 0 after a capture that returns a URI.
            if (cameraNullRetryCount <= 1) {
                writeOcrLog("Fallback a camara preview por cancelacion/fallo full-res")
                launchQuickCameraPreview()
            }
            return@registerForActivityResult
        }
        
        // TakePicture reports only a boolean, so the output URI is read back from the field set in
        // launchFullResCameraCapture(). A null value falls back to the preview camera.
        val uri = cameraImageUri
        val captureSection = getPendingSection()
        if (uri != null) {
            cameraNullRetryCount = 0
            try {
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

    private val requestGallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                // The target section is read after decoding. A decode exception therefore skips it
                // and only logs.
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

    private val requestPdf = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            writeOcrLog("PDF seleccionado: $uri")
            val captureSection = getPendingSection()
            try {
                // Primera página del PDF como vista previa del escaneo
                val pfd = contentResolver.openFileDescriptor(uri, "r")
                if (pfd != null) {
                    val renderer = PdfRenderer(pfd)
                    if (renderer.pageCount > 0) {
                        val page = renderer.openPage(0)
                        // PdfRenderer measures pages in points (1/72 inch), so doubling gives
                        // about 144 dpi. An A4 page of 595x842 points becomes 1190x1684 pixels,
                        // about 8 MB at 4 bytes per pixel.
                        val bmp = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                        // Parts of the page without their own background render as transparent.
                        // Filling with white first keeps them from turning black once the bitmap
                        // is compressed to JPEG or sent to OCR.
                        Canvas(bmp).drawColor(Color.WHITE)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // The page must be closed before its renderer. PdfRenderer allows only one
                        // open page at a time.
                        page.close()
                        renderer.close()
                        saveScanPreviewToPrefs(bmp)
                    } else {
                        renderer.close()
                        pfd.close()
                    }
                }
            } catch (e: Exception) {
                writeOcrLog("PDF render preview error: ${e.message}")
            }
            // This runs in its own try, so a failed preview render never blocks text extraction
            // from the same PDF.
            try {
                val text = PdfExtractorService.extractTextFromPdf(this, uri)
                if (!text.isNullOrBlank()) {
                    writeOcrLog("PDF extraído: ${text.length} chars [$captureSection]")
                    // The section text is saved before loadSectionTexts() runs, so this section is
                    // part of the filled set.
                    saveSectionText(captureSection, text)
                    val filledSections = loadSectionTexts().filter { it.value.isNotBlank() }
                    // The composite is built only when two or more sections hold text. Otherwise
                    // the raw text of this PDF is used as is.
                    val fullText = if (filledSections.size > 1) buildCompositeText(filledSections) else text
                    val result = localExtractFields(fullText)
                    result.put("capture_mode", "pdf")
                    result.put("source", "pdf")
                    saveLastOcrText(fullText)
                    saveLastExtractionResult(result.toString())
                    saveRecord("PDF:${captureSection.uppercase(Locale.getDefault())} | ${fullText.take(160)}")
                    // Only this section's text goes to the parser, not the composite text used for
                    // local extraction.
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

    private val requestPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            writeOcrLog("Camera permission granted by user")
            // Full-resolution capture starts only after the user grants the permission in this
            // dialog.
            launchFullResCameraCapture()
        } else {
            writeOcrLog("Camera permission denied by user")
            Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
        }
    }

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

    private val requestManualCameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            try {
                val file = java.io.File.createTempFile("manual_attach_", ".jpg", cacheDir)
                // getUriForFile throws when the authority or the cacheDir path is not declared for
                // the FileProvider. The catch below logs it and no camera opens.
                val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
                // The URI is stored before launch because the TakePicture result carries no URI.
                manualCameraImageUri = uri
                requestManualCamera.launch(uri)
            } catch (e: Exception) {
                writeOcrLog("Manual camera launch error: ${e.message}")
            }
        } else {
            Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
        }
    }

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

    private val requestManualPdf = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            try {
                // Renderizar primera página del PDF como bitmap
                val pfd = contentResolver.openFileDescriptor(uri, "r")
                if (pfd != null) {
                    val renderer = android.graphics.pdf.PdfRenderer(pfd)
                    if (renderer.pageCount > 0) {
                        val page = renderer.openPage(0)
                        val width = page.width * 2
                        val height = page.height * 2
                        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        Canvas(bmp).drawColor(Color.WHITE)
                        page.render(bmp, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        page.close()
                        renderer.close()
                        saveManualAttachPhoto(bmp)
                    } else {
                        // The renderer owns the descriptor once it is constructed. On a PDF with
                        // no pages, nothing is rendered and the attach photo is left unchanged.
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

    private fun saveManualAttachPhoto(bmp: Bitmap) {
        try {
            // The same file name is overwritten on every attach. The version counter (for example
            // 3 to 4) tells readers the image changed even though the path did not.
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

    fun openManualCamera() = requestManualCameraPermission.launch(Manifest.permission.CAMERA)
    fun openManualGallery() = requestManualGallery.launch("image/*")
    fun openManualPdf() = requestManualPdf.launch("application/pdf")

    private fun launchFullResCameraCapture() {
        try {
            // A new temp file is created for each capture. If creating it or its URI fails, the
            // catch drops to the preview camera instead.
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

    private fun launchQuickCameraPreview() {
        try {
            // TakePicturePreview takes no input, so null is passed.
            requestCameraPreview.launch(null)
        } catch (e: Exception) {
            writeOcrLog("launchQuickCameraPreview error: ${e.message}")
            Toast.makeText(this, "No se pudo abrir cámara", Toast.LENGTH_SHORT).show()
        }
    }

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
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that it is
        // not requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Only missing permissions are requested. When all are granted, no dialog is launched.
        if (perms.isNotEmpty()) {
            requestStartupPermissions.launch(perms.toTypedArray())
        }

        val pm = getSystemService(PowerManager::class.java)
        // This prompt opens on every onCreate until the app is exempt from battery optimizations.
        // Devices without this settings screen throw, and the throw is ignored.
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

        // manual_mode defaults to false when the launching intent does not carry it.
        val isManualMode = intent.getBooleanExtra("manual_mode", false)
        setContent {
            MyApplicationTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    OcrScaffold(
                        modifier = Modifier.fillMaxSize(),
                        onScanCamera = { openCamera() },
                        onScanGallery = { openGallery() },
                        onLoadSample = { loadSample() },
                        onScanPdf = { openPdfPicker() },
                        onScanPdfToSection = { section -> openPdfPickerForSection(section) },
                        onScanCameraToSection = { section -> openCameraForSection(section) },
                        onScanGalleryToSection = { section -> openGalleryForSection(section) },
                        onComposeAndSendPdf = { composeAndSendPdf() },
                        onViewLog = { openLogViewer() },
                        onOpenConfig = { openConfigDialog() },
                        initialManualMode = isManualMode
                    )
                }
            }
        }
    }

}
