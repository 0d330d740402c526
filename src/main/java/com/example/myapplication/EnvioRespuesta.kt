/*
 * Runs a blocking GET with a fresh client, returning the body or "{}" when absent.
 */
package com.example.myapplication

import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun fetchEnvioResponse(url: String): String =
    OkHttpClient().newCall(
        Request.Builder().url(url).get().build()
    ).execute().use { it.body?.string() ?: "{}" }
