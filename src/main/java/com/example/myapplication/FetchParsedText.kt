/*
 * Posts the raw text as form field "texto" to the parser endpoint in a blocking call and returns
 * the reply as JSON.
 */
package com.example.myapplication

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

fun fetchParsedText(rawText: String, client: OkHttpClient): JSONObject {
    val body = FormBody.Builder()
        .add("texto", rawText)
        .build()
    val request = Request.Builder()
        .url("https://www.invoice-service.example/api/parser.php")
        .post(body)
        .build()
    val response = client.newCall(request).execute()
    // A missing body gives an empty object; a non-JSON body throws JSONException.
    return JSONObject(response.body?.string() ?: "{}")
}
