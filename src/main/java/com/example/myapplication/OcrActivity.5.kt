package com.example.myapplication

import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.IOException
import java.util.Locale
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// This file holds one section of the OCR activity. It sends recognised text to the PHP parser,
// turns the reply into stored voucher data, and keeps the saved scan and voucher lists up to date.
// Members used here but declared in other parts of the class:
//   private fun limpiarTextoOcr(texto: String): String
//   private fun writeOcrLog(text: String)
//   companion object
class OcrActivity : ComponentActivity() {
    // Assigned during construction in another part of the class
    private val prefsName: String
    private val ocrKey: String
    private val voucherListKey: String

    private var pendingVoucherId: String

    private val client: OkHttpClient = OkHttpClient()

    /**
     * Envía el TEXTO OCR local al parser remoto para post-procesamiento estructurado.
     *
     * Envía: { "texto": "...", "seccion": "..." }
     * Espera: { "ok": true, "data": {...} } con campos: ruc, ruc_cliente, fecha, total, igv, cliente, proveedor, items, tipo, etc.
     */
    private fun sendToPhpTextParser(ocrText: String, section: String) {
        try {
            // ✅ VALIDACIÓN: Si ocrText está vacío, NO enviar al parser
            if (ocrText.isBlank()) {
                writeOcrLog("⚠️ ERROR: Texto OCR vacío, no enviar al parser")
                return
            }

            // Limpiar texto antes de enviar
            val textoLimpio = limpiarTextoOcr(ocrText)

            val json = JSONObject().apply {
                // The same cleaned text is later saved as last_ocr_text and in the record line.
                put("texto", textoLimpio)  // ✅ Usar texto LIMPIO
                put("seccion", section)
            }

            val jsonStr = json.toString()
            // 🔴 DIAGNÓSTICO: Loguear JSON completo antes de enviar
            writeOcrLog("DEBUG JSON antes de enviar: $jsonStr")
            writeOcrLog("DEBUG Length: ${jsonStr.length} bytes")

            val reqBody = jsonStr.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val req = Request.Builder()
                .url("https://www.ocr-backend.example/api/parser.php")
                .post(reqBody)
                .addHeader("Content-Type", "application/json")
                .build()

            writeOcrLog("📤 Enviando texto OCR a parser.php [$section] - chars=${textoLimpio.length}, url=https://www.ocr-backend.example/api/parser.php")

            // The request is asynchronous, so this method returns before any reply. Exceptions
            // inside the callback are caught there, not by the outer try.
            client.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    writeOcrLog("❌ Parser PHP failure [$section]: ${e.message}")
                    // Sin Toast: el resultado local sigue siendo válido
                    writeOcrLog("🔄 Resultado local se mantiene por falla de backend")
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body can be read only once, so it is kept here for logging and parsing.
                    // A missing body becomes "", which makes JSONObject(body) throw; the catch
                    // below handles it.
                    val body = response.body?.string().orEmpty()
                    writeOcrLog("📥 Respuesta PHP HTTP ${response.code}: $body")

                    // A non-2xx reply, like a network failure, is only logged. Nothing is saved
                    // and no Toast is shown, so the local OCR result stays as it was.
                    if (!response.isSuccessful) {
                        writeOcrLog("❌ Parser PHP HTTP error ${response.code} [$section]")
                        // Sin Toast de error: el error del backend es informativo, no bloqueante
                        writeOcrLog("🔄 Resultado local se mantiene por error backend")
                        return
                    }

                    try {
                        val root = JSONObject(body)
                        val ok = root.optBoolean("ok", false)
                        // Unlike HTTP errors, a reply with "ok" false or missing is shown to the
                        // user. A non-boolean "ok" also counts as false.
                        if (!ok) {
                            val err = root.optString("error", "Error desconocido")
                            writeOcrLog("❌ Parser error: $err")
                            runOnUiThread { Toast.makeText(this@OcrActivity, "Error del servidor: $err", Toast.LENGTH_LONG).show() }
                            return
                        }

                        // Without "data", every field below reads as "". The result is still
                        // stored and still creates a voucher entry.
                        val data = root.optJSONObject("data") ?: JSONObject()

                        val ruc = data.optString("ruc", "")
                        val rucCliente = data.optString("ruc_cliente", "")
                        val fecha = data.optString("fecha", "")
                        val total = data.optString("total", "")
                        val igv = data.optString("igv", "")
                        val cliente = data.optString("cliente", "")
                        val proveedor = data.optString("proveedor", "")
                        // "tipo_documento" is preferred, then "tipo", then "documento". The
                        // summary hides the type only when it is exactly "documento".
                        val tipo = data.optString("tipo_documento", "").ifBlank { data.optString("tipo", "documento") }
                        val numero = data.optString("numero_comprobante", "").ifBlank { data.optString("numero", "") }
                        val descripcion = data.optString("descripcion", "").ifBlank { data.optString("description", "") }
                        val subtotal = data.optString("subtotal", "")

                        val itemsArray = data.optJSONArray("items") ?: JSONArray()
                        val items = mutableListOf<String>()
                        // Only object items with a non-blank "description" and non-blank string
                        // items count. The raw itemsArray, skipped items included, is what gets
                        // stored in "items".
                        for (i in 0 until itemsArray.length()) {
                            val itemVal = itemsArray.opt(i)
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

                        // Missing fields are only logged; saving goes ahead with empty values.
                        if (camposVacios.isNotEmpty()) {
                            writeOcrLog("⚠️ ADVERTENCIA: Campos no detectados: $camposVacios")
                            writeOcrLog("💡 Intenta: mejor iluminación, imagen más clara, o cámara más estable")
                        }

                        // 📊 CONSTRUIR DATOS ESTRUCTURADOS POR SECCIONES (formato clase->dato)
                        val seccionesArray = JSONArray()

                        // Empty values are left out, so "secciones" lists only detected fields, in
                        // the order of the calls below.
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
                        // Only the section entry is cut to 80 characters; "descripcion" in the
                        // stored JSON keeps the full text.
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

                            // The summary is shown only if RUC or total came back. Otherwise a
                            // hint to retake the photo is shown.
                            if (ruc.isNotEmpty() || total.isNotEmpty()) {
                                Toast.makeText(this@OcrActivity, mensaje, Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this@OcrActivity, "⚠️ No se pudo extraer datos. Intenta otra foto.", Toast.LENGTH_LONG).show()
                            }
                        }

                        // 💾 GUARDAR DATOS ESTRUCTURADOS POR SECCIÓN
                        val structured = JSONObject().apply {
                            put("schema_version", 3)
                            put("extraction_engine", "hybrid_php")
                            put("document_type", tipo)
                            put("tipo", tipo)
                            // These scores are fixed constants, not values taken from the reply.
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
                        val textoParaGuardar = textoLimpio  // 🔴 Guardar texto LIMPIO, no el original
                        saveLastOcrText(textoParaGuardar)
                        // Besides storing last_ocr_result, this adds or updates the voucher list
                        // entry through saveVoucherEntry.
                        saveLastExtractionResult(structured.toString())
                        // Example: section "factura" gives "PARSER:FACTURA | RUC:… Fecha:… Total:…
                        // | " followed by the first 120 characters of the cleaned text.
                        saveRecord("PARSER:${section.uppercase(Locale.getDefault())} | RUC:$ruc Fecha:$fecha Total:$total | " + textoParaGuardar.take(120))

                        writeOcrLog("✅ Parser PHP OK [$section] - RUC:$ruc Total:$total Proveedor:$proveedor Items:${items.size}")
                        writeOcrLog("📊 Datos estructurados guardados en formato clase->dato")

                        // Marcar que hay items pendientes
                        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
                        // The flag is set even when no usable items were found. In that case
                        // pending_items_json is "", not an empty array.
                        prefs.edit()
                            .putString("pending_items_json", if (items.isNotEmpty()) itemsArray.toString() else "")
                            .putString("pending_descripcion_hint", descripcion)
                            .putBoolean("pending_items_flag", true)
                            .apply()

                    } catch (ex: Exception) {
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

    private fun saveRecord(item: String) {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val current = prefs.getString(ocrKey, null)
        // Entries are joined with "||", so an entry that itself contains "||" comes back as
        // several entries on the next read. A missing or empty value starts a fresh list, and the
        // newest entry goes to index 0.
        val list = if (current.isNullOrEmpty()) mutableListOf() else current.split("||").toMutableList()
        list.add(0, item)
        prefs.edit().putString(ocrKey, list.joinToString("||")).apply()
    }

    private fun saveLastOcrText(text: String) {
        try {
            getSharedPreferences(prefsName, MODE_PRIVATE).edit()
                .putString("last_ocr_text", text)
                .apply()
        } catch (e: Exception) {
            Log.e("OCR", "saveLastOcrText error: ${e.message}")
        }
    }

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

    /**
     * A missing key or a read error both give null, which saveVoucherEntry treats as no image.
     */
    private fun currentScanPreviewPath(): String? {
        return try {
            getSharedPreferences(prefsName, MODE_PRIVATE).getString("scan_photo_path", null)
        } catch (_: Exception) {
            null
        }
    }

    private fun saveVoucherEntry(extractionJson: String, imagePath: String?) {
        try {
            val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
            // A missing list reads as "[]". A stored value that is not valid JSON throws, and
            // nothing is written.
            val arr = JSONArray(prefs.getString(voucherListKey, "[]") ?: "[]")

            // This reuses the id of the placeholder made by beginNewVoucherCapture, so the
            // "processing" entry becomes "ready" instead of being duplicated. With no pending id,
            // a new one is generated and kept, so later saves for this capture update the same
            // entry.
            val vouchId = if (pendingVoucherId.isNotBlank()) {
                pendingVoucherId
            } else {
                UUID.randomUUID().toString().also { pendingVoucherId = it }
            }

            var updated = false
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("id") == vouchId) {
                    obj.put("extractionJson", extractionJson)
                    obj.put("status", "ready")
                    // A blank new path keeps the image path already stored on the entry.
                    if (!imagePath.isNullOrBlank()) obj.put("imagePath", imagePath)
                    updated = true
                    break
                }
            }

            if (!updated) {
                val obj = JSONObject().apply {
                    put("id", vouchId)
                    put("extractionJson", extractionJson)
                    // A null path is stored as "" so the field is always present.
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
     * The id is set before the write, so it stays pending even if storing the placeholder fails.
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
            // Voucher entries are appended, oldest first, unlike saveRecord, which puts the newest
            // first.
            arr.put(placeholder)
            prefs.edit().putString(voucherListKey, arr.toString()).apply()
        } catch (e: Exception) {
            writeOcrLog("beginNewVoucherCapture error: ${e.message}")
        }
    }

    /**
     * An unknown id leaves every entry unchanged, but the list is still rewritten. imagePath is
     * never touched.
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

}
