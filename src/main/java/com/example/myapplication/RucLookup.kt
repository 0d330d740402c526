/*
 * Fetches the RUC currently held in ruc and writes the outcome into the caller's states. On
 * success it sets the company name and a summary line; otherwise it sets an error message and a
 * log. The blocking request and the JSON parsing both run on the IO dispatcher. loadingRuc is only
 * cleared here, after success, failure or an exception, so the caller must set it before calling.
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

// ─── RUC lookup ───────────────────────────────────────────────────────────────

suspend fun lookupRuc(
    rucHttpClient: OkHttpClient,
    ruc: MutableState<String>,
    proveedor: MutableState<String>,
    rucInfo: MutableState<String>,
    rucError: MutableState<String>,
    rucLog: MutableState<String>,
    loadingRuc: MutableState<Boolean>
) {
    try {
        val json = withContext(Dispatchers.IO) {
            val resp = rucHttpClient.newCall(
                Request.Builder().url("https://www.voucher-api.example/api/ruc.php?ruc=${URLEncoder.encode(ruc.value, "UTF-8")}").build()
            ).execute()
            org.json.JSONObject(resp.body?.string() ?: "{}")
        }
        if (json.optBoolean("ok", false)) {
            // If razon_social is absent, the current proveedor is kept.
            proveedor.value = json.optString("razon_social", proveedor.value)
            val tipo         = json.optString("tipo", "")
            val condicion    = json.optString("condicion", "")
            val distrito     = json.optString("distrito", "")
            val departamento = json.optString("departamento", "")
            val actividad    = json.optString("actividad", "")
            // Blank parts are dropped and the rest are joined with " · ". A tipo of "A", a
            // condicion of "B" and a departamento of "C" with no distrito give "A · Estado: B ·
            // C".
            rucInfo.value = listOfNotNull(
                tipo.takeIf { it.isNotBlank() },
                condicion.takeIf { it.isNotBlank() }?.let { "Estado: $it" },
                distrito.takeIf { it.isNotBlank() && departamento.isNotBlank() }
                    ?.let { "$it, $departamento" }
                    ?: departamento.takeIf { it.isNotBlank() },
                actividad.takeIf { it.isNotBlank() }
            ).joinToString(" · ")
        } else {
            // The default message is used when the reply is not ok and has no error key.
            rucError.value = json.optString("error", "RUC no encontrado")
            rucLog.value   = json.optString("log", "")
        }
    } catch (e: Exception) { rucError.value = "Sin conexión al servidor" }
    loadingRuc.value = false
}
