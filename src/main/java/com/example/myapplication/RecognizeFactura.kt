/*
 * Reads text from a receipt bitmap with on-device ML Kit recognition, posts that text as JSON to a
 * server parser, and copies the returned fields into Compose states. The recognition callbacks are
 * turned into a suspend call, and the HTTP call runs on Dispatchers.IO. Each field is written only
 * when the reply holds a usable value, so values already on screen stay otherwise. Failures go to
 * ocrError, and ocrLoading is cleared on every exit, including the early return for blank text.
 * The file also holds the setters that lookupRuc uses, such as setProveedor.
 */
package com.example.myapplication

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// ─── HELPERS AUXILIARES PARA RECONOCIMIENTO DE FACTURA ───────────────────────

fun setOcrError(ocrError: MutableState<String>, value: String) {
    ocrError.value = value
}

fun setOcrLoading(ocrLoading: MutableState<Boolean>, value: Boolean) {
    ocrLoading.value = value
}

fun setRuc(ruc: MutableState<String>, digits: String) {
    ruc.value = digits
}

fun setProveedor(proveedor: MutableState<String>, value: String) {
    proveedor.value = value
}

fun setMonto(monto: MutableState<String>, value: String) {
    monto.value = value
}

fun setFecha(fecha: MutableState<String>, value: String) {
    fecha.value = value
}

fun setNumero(numero: MutableState<String>, value: String) {
    numero.value = value
}

fun setTipo(tipo: MutableState<String>, value: String) {
    tipo.value = value
}

/**
 * Procesa la imagen de la factura/boleta usando ML Kit Text Recognition y
 * el backend para reconocer datos estructurados (RUC, proveedor, total, fecha, número, tipo).
 */
suspend fun recognizeFactura(
    bmpSnapshot: Bitmap,
    ocrError: MutableState<String>,
    ocrLoading: MutableState<Boolean>,
    rucHttpClient: OkHttpClient,
    ruc: MutableState<String>,
    proveedor: MutableState<String>,
    monto: MutableState<String>,
    fecha: MutableState<String>,
    numero: MutableState<String>,
    tipo: MutableState<String>
) {
    try {
        // A new recognizer is made on each call and closed in both listeners, so it is released
        // whether the task succeeds or fails.
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Rotation 0 tells ML Kit the bitmap is already upright.
        val inputImage = InputImage.fromBitmap(bmpSnapshot, 0)
        // Suspends until one listener resumes; a recognition failure is rethrown here and lands in
        // the catch below.
        val result = suspendCancellableCoroutine<String> { cont ->
            recognizer.process(inputImage)
                .addOnSuccessListener { result ->
                    recognizer.close()
                    cont.resume(result.text)
                }
                .addOnFailureListener { e ->
                    recognizer.close()
                    cont.resumeWithException(e)
                }
        }

        if (result.isBlank()) {
            setOcrError(ocrError, "No se pudo leer texto en la imagen")
            // The early return skips the final clear, so loading must be turned off here.
            setOcrLoading(ocrLoading, false)
            return
        }

        val json = withContext(Dispatchers.IO) {
            // JSONObject escapes the recognized text, so the body is always valid JSON of the form
            // {"text": ...}.
            val body = JSONObject().apply { put("text", result) }
                .toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("https://www.servidor.example/api/leer_factura.php")
                .post(body)
                .build()
            // A missing body becomes "{}", whose fields are all empty, so nothing is updated and
            // no error is shown.
            val raw = rucHttpClient.newCall(req).execute().body?.string() ?: "{}"
            JSONObject(raw)
        }

        val rucVal = json.optString("ruc", "")
        // Only separators are removed: "20-12345678-9" has 11 digits and is stored as
        // "20123456789"; any other digit count is ignored.
        if (rucVal.filter { it.isDigit() }.length == 11) setRuc(ruc, rucVal.filter { it.isDigit() })

        val proveedorVal = json.optString("proveedor", "")
        if (proveedorVal.isNotBlank()) setProveedor(proveedor, proveedorVal)

        val totalVal = json.optString("total", "")
        if (totalVal.isNotBlank()) setMonto(monto, totalVal)

        val fechaVal = json.optString("fecha", "")
        if (fechaVal.isNotBlank()) setFecha(fecha, fechaVal)

        // "numero_comprobante" is preferred, and "numero" is used only when the first key is
        // absent.
        val numVal = json.optString("numero_comprobante", json.optString("numero", ""))
        if (numVal.isNotBlank()) setNumero(numero, numVal)

        // "TICKET" is stored as "BOLETA"; any other value, including lowercase text, leaves tipo
        // unchanged.
        when (json.optString("tipo", "")) {
            "FACTURA" -> setTipo(tipo, "FACTURA")
            "BOLETA", "TICKET" -> setTipo(tipo, "BOLETA")
        }
    } catch (e: Exception) {
        // The exception message is shown as is and may read "null".
        setOcrError(ocrError, "Error al procesar imagen: ${e.message}")
    }
    setOcrLoading(ocrLoading, false)
}
