package com.example.myapplication

import android.content.Context
import android.graphics.Bitmap

import androidx.activity.ComponentActivity

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/*
 * Companion helpers that read and update the stored OCR log, extraction result,
 * section summary, suggested section and voucher list from the "g12_prefs"
 * preferences, plus the private candidate holder.
 */
class OcrActivity : ComponentActivity() {

    private data class OcrCandidate(
        val name: String,
        val bitmap: Bitmap,
        val rotation: Int
    )

    companion object {
        /**
         * Unparseable stored JSON yields an empty list rather than an error.
         */
        fun readVoucherList(ctx: Context): List<VoucherEntry> = try {
            val prefs = ctx.getSharedPreferences("g12_prefs", MODE_PRIVATE)
            val arr = JSONArray(prefs.getString("voucher_list", "[]") ?: "[]")
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { obj ->
                    VoucherEntry(
                        id = obj.optString("id"),
                        extractionJson = obj.optString("extractionJson"),
                        imagePath = obj.optString("imagePath").takeIf { it.isNotBlank() },
                        status = obj.optString("status", "ready")
                    )
                }
            }
        } catch (e: Exception) { emptyList() }

        fun clearVoucherList(ctx: Context) {
            // Stores an empty array instead of removing the key, so readers still parse valid
            // JSON; apply writes asynchronously.
            ctx.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                .edit().putString("voucher_list", "[]").apply()
        }

        fun updateVoucherStatus(ctx: Context, id: String, newStatus: String) {
            try {
                val prefs = ctx.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                val arr = JSONArray(prefs.getString("voucher_list", "[]") ?: "[]")
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i)
                    // Only the first entry with this id changes. The array is written back even
                    // when no id matched, and a parse failure leaves the stored list untouched.
                    if (obj != null && obj.optString("id") == id) {
                        obj.put("status", newStatus)
                        break
                    }
                }
                prefs.edit().putString("voucher_list", arr.toString()).apply()
            } catch (_: Exception) {}
        }

        fun updateVoucherJson(ctx: Context, id: String, newJson: String) {
            try {
                val prefs = ctx.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                val arr = JSONArray(prefs.getString("voucher_list", "[]") ?: "[]")
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i)
                    // Same rule as updateVoucherStatus: first match only, full array rewritten.
                    if (obj != null && obj.optString("id") == id) {
                        obj.put("extractionJson", newJson)
                        break
                    }
                }
                prefs.edit().putString("voucher_list", arr.toString()).apply()
            } catch (_: Exception) {}
        }
        /**
         * A missing or unreadable log file reads as an empty string.
         */
        fun readOcrLog(context: Context): String = try {
            context.openFileInput("last_ocr_log.txt")
                .bufferedReader()
                .use { it.readText() }
        } catch (_: Exception) { "" }

        fun readLastExtractionResult(context: Context): String = try {
            val prefs = context.getSharedPreferences("g12_prefs", Context.MODE_PRIVATE)
            prefs.getString("last_ocr_result", "") ?: ""
        } catch (_: Exception) { "" }

        fun readLastOcrText(context: Context): String = try {
            context.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                .getString("last_ocr_text", "") ?: ""
        } catch (_: Exception) { "" }

        fun readSectionSummary(context: Context): String = try {
            val prefs = context.getSharedPreferences("g12_prefs", MODE_PRIVATE)
            val json = prefs.getString("a4_sections_text", "") ?: ""
            if (json.isBlank()) "(sin secciones A4)" else {
                val obj = JSONObject(json)
                // Length counts trimmed text, so {"general":"abc "} gives "General:OK(3) |
                // Encabezado:- | Cuerpo:- | Pie:-"; invalid JSON falls back to the placeholder.
                listOf("general", "encabezado", "cuerpo", "pie").joinToString(" | ") { key ->
                    val len = obj.optString(key, "").trim().length
                    "${key.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }}:${if (len > 0) "OK($len)" else "-"}"
                }
            }
        } catch (_: Exception) { "(sin secciones A4)" }

        /**
         * Falls back to "general" when nothing is stored or reading fails.
         */
        fun readSuggestedSection(context: Context): String = try {
            context.getSharedPreferences("g12_prefs", MODE_PRIVATE)
                .getString("a4_next_section", "general") ?: "general"
        } catch (_: Exception) { "general" }
    }

}
