/*
 * Sends the RUC held in a Compose state to a server lookup endpoint and writes the parsed answer
 * back into several MutableState holders through thin getter and setter helpers. The request and
 * JSON parsing run on Dispatchers.IO, and the state writes happen after withContext returns to the
 * caller's context. A reply with a true "ok" flag fills the provider name, an empty description
 * and a summary line. Any other reply fills the error and log states. loadingRuc is only ever
 * cleared here, after both paths.
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

// ─── HELPERS AUXILIARES PARA LOOKUP RUC ──────────────────────────────────────

fun getRuc(ruc: MutableState<String>): String = ruc.value

fun getDescripcion(descripcion: MutableState<String>): String = descripcion.value

fun getRucInfo(rucInfo: MutableState<String>): String = rucInfo.value

fun setDescripcion(descripcion: MutableState<String>, value: String) {
    descripcion.value = value
}

fun setRucInfo(rucInfo: MutableState<String>, value: String) {
    rucInfo.value = value
}

fun setRucError(rucError: MutableState<String>, value: String) {
    rucError.value = value
}

fun setRucLog(rucLog: MutableState<String>, value: String) {
    rucLog.value = value
}

fun setLoadingRuc(loadingRuc: MutableState<Boolean>, value: Boolean) {
    loadingRuc.value = value
}

/**
 * Consulta el RUC del proveedor a través de la API del servidor y actualiza
 * los campos de estado con la razón social, estado, actividad, etc.
 */
suspend fun lookupRuc(
    rucHttpClient: OkHttpClient,
    ruc: MutableState<String>,
    proveedor: MutableState<String>,
    descripcion: MutableState<String>,
    rucInfo: MutableState<String>,
    rucError: MutableState<String>,
    rucLog: MutableState<String>,
    loadingRuc: MutableState<Boolean>
) {
    try {
        val json = withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("https://www.servidor.example/api/ruc.php?ruc=${URLEncoder.encode(getRuc(ruc), "UTF-8")}")
                .build()
            // A missing body becomes "{}", so it falls to the error branch with the default
            // message; the HTTP status is not checked, and a body that is not JSON throws and is
            // reported as no connection.
            val body = rucHttpClient.newCall(req).execute().body?.string() ?: "{}"
            JSONObject(body)
        }
        if (json.optBoolean("ok", false)) {
            val nombre = json.optString("razon_social", "")
            if (nombre.isNotBlank()) setProveedor(proveedor, nombre)
            val tipo = json.optString("tipo", "")
            val est  = json.optString("condicion", "")
            val dist = json.optString("distrito", "")
            val dept = json.optString("departamento", "")
            val act  = json.optString("actividad", "")
            // Only an empty description is filled, so text already entered is kept.
            if (getDescripcion(descripcion).isBlank() && act.isNotBlank()) setDescripcion(descripcion, act)
            // Blank parts are dropped, and the location uses "distrito, departamento" only when
            // both are present; e.g. tipo "A", condicion "ACTIVO", blank distrito, departamento
            // "D" and blank actividad give "A · Estado: ACTIVO · D".
            val partes = listOfNotNull(
                tipo.takeIf { it.isNotBlank() },
                est.takeIf  { it.isNotBlank() }?.let { "Estado: $it" },
                if (dist.isNotBlank() && dept.isNotBlank()) "$dist, $dept"
                else dept.takeIf { it.isNotBlank() },
                act.takeIf  { it.isNotBlank() },
            )
            setRucInfo(rucInfo, partes.joinToString(" · "))
            // When every part is blank the joined string is empty, so a generic found message is
            // shown instead.
            if (getRucInfo(rucInfo).isBlank()) setRucInfo(rucInfo, "✅ RUC encontrado")
        } else {
            setRucError(rucError, json.optString("error", "RUC no encontrado"))
            setRucLog(rucLog, json.optString("log", ""))
        }
    } catch (_: Exception) {
        setRucError(rucError, "Sin conexión al servidor")
    }
    setLoadingRuc(loadingRuc, false)
}
