/*
 * Looks up the supplier RUC on the same service and fills proveedor with the company name. rucInfo
 * gets a one-line summary; on a failed lookup, rucError and rucLog get the service's messages
 * instead. The request runs on the IO dispatcher, and loadingRuc is cleared once any Exception is
 * handled.
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun loadRuc(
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
            val url = "https://www.ruc-service.example/api/ruc.php".toHttpUrl().newBuilder()
                .addQueryParameter("ruc", ruc.value)
                .build()
            val req = Request.Builder()
                .url(url)
                .build()
            JSONObject(rucHttpClient.newCall(req).execute().body?.string() ?: "{}")
        }
        if (json.optBoolean("ok", false)) {
            // Keeps the current proveedor when razon_social is absent.
            proveedor.value = json.optString("razon_social", proveedor.value)
            val tipo = json.optString("tipo", "")
            val condicion = json.optString("condicion", "")
            val distrito = json.optString("distrito", "")
            val deptoApi = json.optString("departamento", "")
            val actividad = json.optString("actividad", "")
            // Blank fields are dropped and the rest are joined with " · ". For example, tipo
            // "SOCIEDAD", blank condicion, distrito "Centro", departamento "Lima" and blank
            // actividad give "SOCIEDAD · Centro, Lima". A district with no department is left out.
            val infoParts = listOfNotNull(
                if (tipo.isNotBlank()) tipo else null,
                if (condicion.isNotBlank()) "Estado: $condicion" else null,
                when { distrito.isNotBlank() && deptoApi.isNotBlank() -> "$distrito, $deptoApi"; deptoApi.isNotBlank() -> deptoApi; else -> null },
                if (actividad.isNotBlank()) actividad else null
            )
            rucInfo.value = infoParts.joinToString(" · ")
        } else {
            rucError.value = json.optString("error", "RUC no encontrado")
            // The service's log text is shown only on failure, and is empty when the field is
            // absent.
            rucLog.value = json.optString("log", "")
        }
    } catch (e: Exception) {
        rucError.value = "Sin conexión al servidor"
    }
    loadingRuc.value = false
}
