/*
 * Builds the voucher-scanning screen. Section chips pick which part of a document the camera,
 * gallery or PDF actions target, and the screen shows previews, the last extraction result, OCR
 * text, editable vouchers, history, the OCR log and a fallback URL field. Every action is a
 * callback passed in by the caller. Most displayed values come from the g12_prefs
 * SharedPreferences and are re-read whenever a change listener bumps prefsVersion; the OCR log is
 * re-read only when a polled file stamp changes. A voucher with an 11-digit ruc_cliente but no
 * cliente starts lookupRucCliente once per voucher id.
 */
package com.example.myapplication

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.File

val CyanAccent = Color(0xFF00ACC1)

/**
 * Section names in chip order; the chosen one is passed as-is to openCamera, openGallery and
 * openPdf. If readSuggestedSection returns a value not in this list, no chip looks selected, but
 * that value is still what the buttons pass.
 */
private val ocrSections = listOf("general", "encabezado", "cuerpo", "pie")

/** Etiqueta de un chip de filtro de historial por día. */
@Composable
fun ChipLabel(dia: String, count: Int) {
    // For dia = "lunes" and count = 3 this renders "lunes (3)".
    Text("$dia ($count)")
}

/** Devuelve el click que activa el filtro de historial para ese día. */
fun historialDiaFilterClick(dia: String, historialDiaFiltro: MutableState<String?>): () -> Unit =
    { historialDiaFiltro.value = dia }

/**
 * isWearable only shrinks the outer padding from 16 to 4 dp and the spacing from 8 to 4 dp.
 * loadHistory is called again on every prefsVersion change.
 */
@Composable
fun OcrScreen(
    openCamera: (String) -> Unit,
    openGallery: (String) -> Unit,
    openPdf: (String) -> Unit,
    openManualCamera: () -> Unit,
    openManualGallery: () -> Unit,
    openManualPdf: () -> Unit,
    clearCurrentScanData: () -> Unit,
    buildCompositeFromStoredSections: () -> Unit,
    testFallbackUrl: (String) -> Unit,
    onClose: () -> Unit,
    loadHistory: () -> List<String>,
    updateVoucherEntry: (String, String) -> Unit,
    removeVoucherEntry: (String) -> Unit,
    isWearable: Boolean
) {
    val context = LocalContext.current
    // Remembered so the same SharedPreferences instance is registered and unregistered by the
    // effect below.
    val prefs = remember { context.getSharedPreferences("g12_prefs", Context.MODE_PRIVATE) }

    // Every change to g12_prefs bumps this counter; everything read below is keyed on it, so
    // results written later (OCR, parser, lookups) show up. The listener is kept in remember
    // because SharedPreferences only holds it weakly.
    var prefsVersion by remember { mutableIntStateOf(0) }
    val prefsListener = remember {
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> prefsVersion++ }
    }
    // Keyed on prefs, so the listener is registered once; onDispose removes it when the screen
    // leaves composition, so it stops bumping a counter nobody reads.
    DisposableEffect(prefs) {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(prefsListener) }
    }

    // Re-read on each prefs change.
    val suggestedSection = remember(prefsVersion) { OcrActivity.readSuggestedSection(context) }
    // Keyed on suggestedSection, so the user's chip choice lasts until the stored suggestion
    // changes, and is then reset to it. A prefs change that leaves the suggestion equal keeps the
    // user's choice.
    var section by remember(suggestedSection) { mutableStateOf(suggestedSection) }
    val sectionSummary = remember(prefsVersion) { OcrActivity.readSectionSummary(context) }
    val lastOcrText = remember(prefsVersion) { OcrActivity.readLastOcrText(context) }
    val history = remember(prefsVersion) { loadHistory() }
    // writeOcrLog appends to a file, not to g12_prefs: the file's size and time are polled off
    // the main thread, so a line written from any thread shows up within a moment, and the log
    // is read again only then.
    var logStamp by remember { mutableStateOf(0L to 0L) }
    // The loop runs for the screen's lifetime and ends when leaving composition cancels the
    // effect. Writing an equal pair doesn't invalidate mutableStateOf, so readOcrLog runs only
    // when the length or mtime changes. A missing file reads as 0 to 0.
    LaunchedEffect(Unit) {
        val logFile = File(context.filesDir, "last_ocr_log.txt")
        withContext(Dispatchers.IO) {
            while (isActive) {
                logStamp = logFile.length() to logFile.lastModified()
                delay(300)
            }
        }
    }
    val ocrLog = remember(logStamp) { OcrActivity.readOcrLog(context) }

    val scanPath = remember(prefsVersion) { prefs.getString("scan_photo_path", null) }
    val scanVersion = remember(prefsVersion) { prefs.getInt("scan_photo_version", 0) }
    // The version int is part of the key, so a new image written to the same path is decoded
    // again. The old bitmap is reused only if both path and version are unchanged; a null path
    // gives no preview.
    val scanBitmap = remember(scanPath, scanVersion) {
        scanPath?.let { decodePreview(it) }
    }
    val manualPath = remember(prefsVersion) { prefs.getString("manual_attach_photo_path", null) }
    val manualVersion = remember(prefsVersion) { prefs.getInt("manual_attach_photo_version", 0) }
    val manualBitmap = remember(manualPath, manualVersion) {
        manualPath?.let { decodePreview(it) }
    }

    // lastExtractionResult and vouchers are remembered without a key. They are refreshed by the
    // LaunchedEffect below and also handed to lookupRucCliente, so they keep one identity across
    // prefs changes.
    val lastExtractionResult = remember { mutableStateOf(OcrActivity.readLastExtractionResult(context)) }
    val vouchers: SnapshotStateList<VoucherEntry> = remember {
        mutableStateListOf<VoucherEntry>().apply { addAll(OcrActivity.readVoucherList(context)) }
    }
    val rucClienteLookupStatus = remember { mutableStateOf("") }
    val autoRucClient = remember { OkHttpClient() }
    // The list is replaced only when the fresh read differs by List equality. An unchanged list is
    // not cleared and refilled, which would recompose every voucher card.
    LaunchedEffect(prefsVersion) {
        lastExtractionResult.value = OcrActivity.readLastExtractionResult(context)
        val fresh = OcrActivity.readVoucherList(context)
        if (fresh != vouchers.toList()) {
            vouchers.clear()
            vouchers.addAll(fresh)
        }
    }

    // Read once at first composition and not keyed on prefsVersion, so typing in the field isn't
    // overwritten by later prefs changes. This screen only passes the value to testFallbackUrl and
    // never writes it back.
    var fallbackUrl by remember { mutableStateOf(prefs.getString("fallback_ocr_url", "") ?: "") }

    val pad = if (isWearable) 4.dp else 16.dp
    val gap = if (isWearable) 4.dp else 8.dp
    // Smaller padding than the Button default, so three labels fit side by side in one row.
    val tight = PaddingValues(horizontal = 8.dp, vertical = 8.dp)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(pad),
        verticalArrangement = Arrangement.spacedBy(gap)
    ) {
        Text("Escanear comprobante", style = MaterialTheme.typography.titleLarge)

        Text("Sección", style = MaterialTheme.typography.titleSmall)
        // Two chips a row, so all four fit on a narrow screen.
        ocrSections.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                pair.forEach { s ->
                    FilterChip(
                        selected = section == s,
                        onClick = { section = s },
                        label = { Text(s) }
                    )
                }
            }
        }
        // weight(1f) gives the three buttons equal widths whatever their label lengths.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
            Button(onClick = { openCamera(section) }, Modifier.weight(1f), contentPadding = tight) { Text("Cámara") }
            Button(onClick = { openGallery(section) }, Modifier.weight(1f), contentPadding = tight) { Text("Galería") }
            Button(onClick = { openPdf(section) }, Modifier.weight(1f), contentPadding = tight) { Text("PDF") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
            OutlinedButton(onClick = { buildCompositeFromStoredSections() }, Modifier.weight(1f), contentPadding = tight) { Text("Componer A4") }
            OutlinedButton(onClick = { clearCurrentScanData() }, Modifier.weight(1f), contentPadding = tight) { Text("Limpiar") }
        }
        Text(sectionSummary)

        scanBitmap?.let { PreviewImage(it, "Vista previa del escaneo") }

        HorizontalDivider()
        Text("Último resultado", style = MaterialTheme.typography.titleSmall)
        // Parsed again on every recomposition from the stored JSON string.
        Text(OcrData.fromJsonString(lastExtractionResult.value).toDisplayString())
        if (rucClienteLookupStatus.value.isNotBlank()) {
            Text("RUC cliente: ${rucClienteLookupStatus.value}")
        }
        Text("Texto OCR", style = MaterialTheme.typography.titleSmall)
        Text(lastOcrText.ifBlank { "(sin texto)" })

        HorizontalDivider()
        Text("Foto adjunta", style = MaterialTheme.typography.titleSmall)
        OutlinedButton(onClick = { openManualCamera() }, Modifier.fillMaxWidth()) { Text("Foto manual") }
        OutlinedButton(onClick = { openManualGallery() }, Modifier.fillMaxWidth()) { Text("Galería manual") }
        OutlinedButton(onClick = { openManualPdf() }, Modifier.fillMaxWidth()) { Text("PDF manual") }
        manualBitmap?.let { PreviewImage(it, "Vista previa de la foto adjunta") }

        HorizontalDivider()
        Text("Comprobantes", style = MaterialTheme.typography.titleSmall)
        if (vouchers.isEmpty()) Text("(sin comprobantes)")
        // Cards appear in stored list order, and "(sin comprobantes)" shows only when the list is
        // empty.
        vouchers.forEach { voucher ->
            key(voucher.id) {
                // Inside key(voucher.id), each card's remembered editing and jsonText state
                // follows its id. Removing one voucher therefore doesn't carry its unsaved edit
                // onto the next card.
                VoucherCard(
                    voucher = voucher,
                    onSave = { json -> updateVoucherEntry(voucher.id, json) },
                    onRemove = { removeVoucherEntry(voucher.id) }
                )
                // A voucher with an 11-digit ruc_cliente and no cliente gets the client name
                // looked up once.
                val obj = runCatching { JSONObject(voucher.extractionJson) }.getOrNull()
                // If the JSON fails to parse, obj is null and both strings are empty, so no lookup
                // starts.
                val rucCliente = obj?.optString("ruc_cliente", "")?.trim().orEmpty()
                val cliente = obj?.optString("cliente", "")?.trim().orEmpty()
                // matches needs the whole trimmed string to be digits: "20123456789" qualifies,
                // while "2012345678" or "RUC 20123456789" don't.
                if (rucCliente.matches(Regex("\\d{11}")) && cliente.isBlank()) {
                    // Keyed on the id, so recomposition doesn't repeat the lookup. If the voucher
                    // leaves the list or its cliente becomes non-blank, the effect leaves
                    // composition and a running lookup is cancelled.
                    LaunchedEffect(voucher.id) {
                        lookupRucCliente(
                            vouchers, context, voucher, rucCliente, autoRucClient,
                            lastExtractionResult, rucClienteLookupStatus
                        )
                    }
                }
            }
        }

        HorizontalDivider()
        Text("Historial", style = MaterialTheme.typography.titleSmall)
        if (history.isEmpty()) Text("(sin historial)")
        // Each history record is shown as a plain text line, in the order loadHistory returns.
        history.forEach { record -> Text(record) }

        HorizontalDivider()
        Text("Registro OCR", style = MaterialTheme.typography.titleSmall)
        // bodySmall keeps a long multi-line log compact inside the scrolling column.
        Text(ocrLog.ifBlank { "(sin registro)" }, style = MaterialTheme.typography.bodySmall)

        HorizontalDivider()
        OutlinedTextField(
            value = fallbackUrl,
            onValueChange = { fallbackUrl = it },
            label = { Text("URL de respaldo") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Passes the field's current text, even if blank or unsaved.
        Button(onClick = { testFallbackUrl(fallbackUrl) }) { Text("Probar") }

        Button(onClick = { onClose() }, modifier = Modifier.fillMaxWidth()) { Text("Cerrar") }
    }
}

// Reads the bytes first: BitmapFactory.decodeFile fails under Robolectric on Java 17 unless
// java.io is opened to it. A missing or undecodable file gives null.
private fun decodePreview(path: String): Bitmap? = runCatching {
    val bytes = File(path).readBytes()
    // decodeByteArray returns null for bytes that aren't an image; a read failure throws and is
    // turned into null by runCatching.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()

@Composable
private fun PreviewImage(bmp: Bitmap, description: String) {
    // heightIn caps the preview at 240 dp, and Fit scales the image down inside that box keeping
    // its aspect ratio.
    Image(
        bitmap = bmp.asImageBitmap(),
        contentDescription = description,
        modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * jsonText is remembered once from the first JSON shown. Editar reloads it from the current
 * voucher, so an edit starts from the stored JSON rather than text left from an earlier edit.
 * Guardar passes the text as typed to onSave and leaves edit mode.
 */
@Composable
private fun VoucherCard(voucher: VoucherEntry, onSave: (String) -> Unit, onRemove: () -> Unit) {
    var editing by remember { mutableStateOf(false) }
    var jsonText by remember { mutableStateOf(voucher.extractionJson) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${voucher.id} - ${voucher.status}", style = MaterialTheme.typography.labelLarge)
            if (editing) {
                OutlinedTextField(
                    value = jsonText,
                    onValueChange = { jsonText = it },
                    label = { Text("JSON") },
                    modifier = Modifier.fillMaxWidth()
                )
                Button(onClick = {
                    onSave(jsonText)
                    editing = false
                }) { Text("Guardar") }
            } else {
                Text(voucher.extractionJson, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        jsonText = voucher.extractionJson
                        editing = true
                    }) { Text("Editar") }
                    OutlinedButton(onClick = onRemove) { Text("Quitar") }
                }
            }
        }
    }
}
