package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.OkHttpClient
import okhttp3.Request

// ─── Fullscreen Image Loader ──────────────────────────────────────────────────

/** Descarga la imagen de [url]; devuelve null si falla la descarga o la decodificación. */
internal fun fetchFullscreenBitmap(url: String): Bitmap? =
    runCatching {
        // execute() blocks, and any thrown error, network or parsing, turns into null.
        val body = OkHttpClient().newCall(Request.Builder().url(url).get().build()).execute().body
        // A missing body or bytes that cannot be decoded also give null.
        body?.bytes()?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    }.getOrNull()
