/*
 * Looks up the RUC typed into rucCliente on the remote service and writes the result into Compose
 * states. A found company name goes into cliente with an info message; otherwise an error text is
 * set. The request runs on the IO dispatcher and the states are updated after it returns.
 * loadingRucCliente is cleared whether the lookup succeeds, fails or throws an Exception.
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun loadRucCliente(
    rucHttpClient: OkHttpClient,
    rucCliente: MutableState<String>,
    cliente: MutableState<String>,
    rucClienteInfo: MutableState<String>,
    rucClienteError: MutableState<String>,
    loadingRucCliente: MutableState<Boolean>
) {
    try {
        val json = withContext(Dispatchers.IO) {
            val url = "https://www.ruc-service.example/api/ruc.php".toHttpUrl().newBuilder()
                .addQueryParameter("ruc", rucCliente.value)
                .build()
            val req = Request.Builder().url(url).build()
            // A null body parses as an empty object, so ok reads false and the default "RUC no
            // encontrado" error is shown.
            JSONObject(rucHttpClient.newCall(req).execute().body?.string() ?: "{}")
        }
        if (json.optBoolean("ok", false)) {
            val name = json.optString("razon_social", "")
            if (name.isNotBlank()) {
                cliente.value = name
                rucClienteInfo.value = "Nombre del cliente completado"
            } else {
                rucClienteError.value = "RUC no encontrado"
            }
        } else {
            rucClienteError.value = json.optString("error", "RUC no encontrado")
        }
    } catch (e: Exception) {
        rucClienteError.value = "Sin conexión al servidor"
    }
    loadingRucCliente.value = false
}
