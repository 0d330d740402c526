/*
 * Holds the fields read from a receipt as optional strings, plus the raw text and a source tag
 * kept as evidence. fromJsonString parses a string and hands the object to fromJson. fromJson
 * reads ok from the top level and every other field from a nested data object when one exists, or
 * from the top level otherwise. toJson writes the same keys back flat, so its output fed to
 * fromJson yields the same values, except that empty strings come back as null. isValid and
 * toDisplayString only read the fields.
 */
package com.example.myapplication

import org.json.JSONObject

/**
 * ===============================================
 *  OCR DATA MODEL
 * ===============================================
 *
 * Campos extraídos de un comprobante:
 * - ruc
 * - fecha
 * - total
 * - igv
 * - isc
 * - cliente
 * - proveedor
 * - descripcion
 * - moneda
 * - numero_comprobante
 * - subtotal
 * - descuento
 * - importe_total
 * - total_pagar
 * - percepcion
 */
data class OcrData(
    val ok: Boolean = false,
    val ruc: String? = null,
    val fecha: String? = null,
    val total: String? = null,
    val igv: String? = null,
    val isc: String? = null,
    val cliente: String? = null,
    val proveedor: String? = null,
    val descripcion: String? = null,
    val moneda: String? = null,
    val numeroComprobante: String? = null,
    val subtotal: String? = null,
    val descuento: String? = null,
    val importe_total: String? = null,
    val total_pagar: String? = null,
    val percepcion: String? = null,

    // ===== EVIDENCIA =====
    val rawText: String = "",
    val source: String = "unknown"
) {
    /**
     * Convierte OcrData a JSON (JSONObject)
     */
    fun toJson(): JSONObject {
        // Keys match the ones fromJson reads, with numeroComprobante written as numero_comprobante
        // and rawText as text. JSONObject.put with a null value removes the key, so absent fields
        // are left out of the object instead of being written as null.
        return JSONObject().apply {
            put("ok", ok)
            put("ruc", ruc)
            put("fecha", fecha)
            put("total", total)
            put("igv", igv)
            put("isc", isc)
            put("cliente", cliente)
            put("proveedor", proveedor)
            put("descripcion", descripcion)
            put("moneda", moneda)
            put("numero_comprobante", numeroComprobante)
            put("subtotal", subtotal)
            put("descuento", descuento)
            put("importe_total", importe_total)
            put("total_pagar", total_pagar)
            put("percepcion", percepcion)

            // Evidencia
            put("text", rawText)
            put("source", source)
        }
    }

    companion object {
        /**
         * Parsea JSON y crea OcrData
         * Soporta anidado en "data" o directo
         * Todos los campos son opcionales
         */
        fun fromJson(json: JSONObject): OcrData {
            // Intentar leer de "data" primero, si no, usar el objeto principal
            val dataObj = json.optJSONObject("data") ?: json

            // ok is taken from the outer object even when the other fields sit under data. Each
            // receipt field passes through takeIf, so both a missing key, which optString reports
            // as an empty string, and an explicit empty value end up null. rawText and source
            // instead fall back to an empty string and "unknown".
            return OcrData(
                ok = json.optBoolean("ok", false),

                // Identificación
                ruc = dataObj.optString("ruc")?.takeIf { it.isNotEmpty() },
                numeroComprobante = dataObj.optString("numero_comprobante")?.takeIf { it.isNotEmpty() },

                // Fechas
                fecha = dataObj.optString("fecha")?.takeIf { it.isNotEmpty() },

                // Personas
                proveedor = dataObj.optString("proveedor")?.takeIf { it.isNotEmpty() },
                cliente = dataObj.optString("cliente")?.takeIf { it.isNotEmpty() },
                descripcion = dataObj.optString("descripcion")?.takeIf { it.isNotEmpty() },

                // Monedas
                moneda = dataObj.optString("moneda")?.takeIf { it.isNotEmpty() },

                // Importes
                subtotal = dataObj.optString("subtotal")?.takeIf { it.isNotEmpty() },
                descuento = dataObj.optString("descuento")?.takeIf { it.isNotEmpty() },
                importe_total = dataObj.optString("importe_total")?.takeIf { it.isNotEmpty() },
                total_pagar = dataObj.optString("total_pagar")?.takeIf { it.isNotEmpty() },
                total = dataObj.optString("total")?.takeIf { it.isNotEmpty() },

                // Impuestos
                igv = dataObj.optString("igv")?.takeIf { it.isNotEmpty() },
                isc = dataObj.optString("isc")?.takeIf { it.isNotEmpty() },
                percepcion = dataObj.optString("percepcion")?.takeIf { it.isNotEmpty() },

                // Evidencia
                rawText = dataObj.optString("text", ""),
                source = dataObj.optString("source", "unknown")
            )
        }

        /**
         * Parsea JSON string y crea OcrData
         * Maneja errores de parsing gracefully
         */
        fun fromJsonString(jsonStr: String): OcrData {
            // Malformed JSON, or any other exception, yields a default OcrData with ok false. The
            // caller therefore always gets an object, and isValid rejects it, rather than having
            // to catch an exception.
            return try {
                val json = JSONObject(jsonStr)
                fromJson(json)
            } catch (e: Exception) {
                OcrData()
            }
        }
    }

    /**
     * Verifica si el OCR extrajo datos válidos
     * Requiere al menos: ruc O total
     */
    fun isValid(): Boolean {
        // Both conditions must hold: ok must be true, and at least one of ruc or total must be
        // non-empty. For example, ok true with ruc null and total "118.00" gives true, while the
        // same values with ok false give false. Other amounts such as importe_total or total_pagar
        // do not count.
        return ok && (!ruc.isNullOrEmpty() || !total.isNullOrEmpty())
    }

    /**
     * Devuelve un string legible con los datos OCR
     */
    fun toDisplayString(): String {
        // Only non-empty fields get a line, in a fixed order that differs from the constructor's.
        // descripcion, importe_total, rawText and source are never printed. With only ruc set, the
        // result is the header, one RUC line and the closing line.
        return buildString {
            append("═══ OCR RESULT ═══\n")

            if (!ruc.isNullOrEmpty()) {
                append("RUC: $ruc\n")
            }
            if (!fecha.isNullOrEmpty()) {
                append("FECHA: $fecha\n")
            }
            if (!cliente.isNullOrEmpty()) {
                append("CLIENTE: $cliente\n")
            }
            if (!proveedor.isNullOrEmpty()) {
                append("PROVEEDOR: $proveedor\n")
            }
            if (!numeroComprobante.isNullOrEmpty()) {
                append("COMPROBANTE: $numeroComprobante\n")
            }
            if (!moneda.isNullOrEmpty()) {
                append("MONEDA: $moneda\n")
            }
            if (!subtotal.isNullOrEmpty()) {
                append("SUBTOTAL: $subtotal\n")
            }
            if (!descuento.isNullOrEmpty()) {
                append("DESCUENTO: $descuento\n")
            }
            if (!igv.isNullOrEmpty()) {
                append("IGV: $igv\n")
            }
            if (!isc.isNullOrEmpty()) {
                append("ISC: $isc\n")
            }
            if (!total.isNullOrEmpty()) {
                append("TOTAL: $total\n")
            }
            if (!total_pagar.isNullOrEmpty()) {
                append("TOTAL A PAGAR: $total_pagar\n")
            }
            if (!percepcion.isNullOrEmpty()) {
                append("PERCEPCIÓN: $percepcion\n")
            }

            // This closing line is appended unconditionally, so even an empty OcrData prints the
            // header and this line.
            append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n")
        }
    }
}
