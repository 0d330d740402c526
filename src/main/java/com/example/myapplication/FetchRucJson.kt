/*
 * Looks up the RUC held in the given state with a blocking GET and returns the reply parsed as a
 * JSON object.
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

fun fetchRucJson(client: OkHttpClient, ruc: MutableState<String>): JSONObject {
    // The RUC goes in as an encoded query parameter.
    val url = "https://www.invoice-service.example/api/ruc.php".toHttpUrl().newBuilder()
        .addQueryParameter("ruc", ruc.value)
        .build()
    val request = Request.Builder()
        .url(url)
        .build()
    // execute() blocks the calling thread and throws IOException on network failure; the HTTP
    // status is not checked, so error replies are parsed too.
    val response = client.newCall(request).execute()
    return JSONObject(response.body?.string() ?: "{}")
}
