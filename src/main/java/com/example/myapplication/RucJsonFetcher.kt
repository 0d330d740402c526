/*
 * Sends a GET request for the URL-encoded RUC and blocks until the response arrives, then parses
 * the response body as a JSON object.
 */
package com.example.myapplication

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

/** Descarga JSON de la API de RUC (IO). */
internal fun fetchRucJson(rucCliente: String, rucHttpClient: OkHttpClient): JSONObject {
    val request = Request.Builder()
        .url("https://www.voucher-api.example/api/ruc.php?ruc=${URLEncoder.encode(rucCliente, "UTF-8")}")
        .build()
    val response = rucHttpClient.newCall(request).execute()
    // A missing body parses as an empty object. A body that is not JSON throws from the JSONObject
    // constructor.
    return JSONObject(response.body?.string() ?: "{}")
}
