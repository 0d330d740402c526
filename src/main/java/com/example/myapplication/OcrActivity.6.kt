package com.example.myapplication

import android.content.Context
import androidx.activity.ComponentActivity
import org.json.JSONArray
import org.json.JSONObject

@Suppress("DEPRECATION", "SetTextI18n")
class OcrActivity : ComponentActivity() {
    private val prefsName: String
    private val voucherListKey: String

    fun removeVoucherEntry(id: String) {
        try {
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val json = prefs.getString(voucherListKey, "[]") ?: "[]"
            val arr = org.json.JSONArray(json)
            val newArr = org.json.JSONArray()

            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, so they are dropped on write-back.
                val obj = arr.optJSONObject(i) ?: continue
                // Every entry with this id is removed.
                if (obj.optString("id") != id) newArr.put(obj)
            }
            prefs.edit().putString(voucherListKey, newArr.toString()).apply()
        } catch (e: Exception) {
            writeOcrLog("removeVoucherEntry error: ${e.message}")
        }
    }

    /**
     * Merge server JSON ('server') but fill missing fields with localFields.
     * (server wins if field present and non-empty; otherwise local)
     */
    private fun mergeWithLocalExtraction(server: JSONObject): JSONObject {
        val textFromServer = server.optString("text", "")
        val localFields: JSONObject = localExtractFields(textFromServer)

        val merged = JSONObject()
        val keys = listOf(
            "ok", "text",
            "ruc","fecha","proveedor",
            "descripcion","unidad","subtotal","total",
            "valor_unitario","descuento","numero_comprobante","moneda","igv","isc",
            "importe_total","total_pagar","percepcion",
            "op_gratuita","op_exonerada","op_inafecta","op_gravada",
            "codigo_cliente","cliente","direccion",
            "orden_compra","motivo","amount_in_words",
            "nro_cuota","monto_cuota","observacion","fecha_pago",
            "porcentaje_detraccion","monto_detraccion"
        )

        for (k in keys) {
            val sv = server.opt(k)
            val lv = localFields.opt(k)
            when {
                // Server wins only when present, not JSON null and non-blank as text; a server ""
                // falls to local, a numeric 0 is kept.
                sv != null && sv != JSONObject.NULL && sv.toString().isNotBlank() -> merged.put(k, sv)
                // With no value on either side the key is set to JSONObject.NULL, so every listed
                // key is present.
                lv != null && lv != JSONObject.NULL && lv.toString().isNotBlank() -> merged.put(k, lv)
                else -> merged.put(k, JSONObject.NULL)
            }
        }

        // items & secciones: prefer server if non-empty, else local
        val itemsFromServer = server.optJSONArray("items")
        // An empty server array falls back to local; if both are absent an empty array is stored.
        val itemsToUse = if ((itemsFromServer?.length() ?: 0) > 0) server.optJSONArray("items") else localFields.optJSONArray("items")
        val useItems = itemsToUse ?: JSONArray()

        val secsServer = server.optJSONArray("secciones")
        val secsToUse = if ((secsServer?.length() ?: 0) > 0) server.optJSONArray("secciones") else localFields.optJSONArray("secciones")
        val useSecs = secsToUse ?: JSONArray()

        merged.put("items", useItems)
        merged.put("secciones", useSecs)

        // meta
        merged.put("source", "app+server")
        merged.put("raw", server.optString("raw", ""))
        // Replaces a NULL text with the server string, which may be "".
        merged.put("text", if (merged.optString("text").isNotBlank()) merged.optString("text") else textFromServer)
        merged.put("schema_version", 2)
        // Overrides any "ok" from server or local fields.
        merged.put("ok", true)

        return merged
    }
}
