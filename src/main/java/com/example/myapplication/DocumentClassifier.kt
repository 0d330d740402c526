package com.example.myapplication

import java.util.Locale

/**
 * DocumentClassifier - Clasificación inteligente de documentos en Android
 *
 * Determina TIPO de documento por análisis de patrones en texto:
 * - FACTURA (Invoice)
 * - BOLETA (Receipt)
 * - RECIBO (Bill)
 * - NOTA (Credit/Debit Note)
 * - MANUSCRITO (Manuscript)
 *
 * Estrategia:
 * 1. Identificar marcadores textuales ("FACTURA", "RUC", etc)
 * 2. Contar palabras clave por tipo
 * 3. Calcular score de confianza
 * 4. Retornar tipo con mayor score (confianza mínima 0.3)
 */
class DocumentClassifier {

    /**
     * Result of classify; markers holds every marker found in any category, not only those of the
     * chosen type.
     */
    data class DocumentType(
        val type: String,                   // factura, boleta, recibo, etc
        val confidence: Float,              // 0.0-1.0
        val markers: List<String>           // Palabras clave encontradas
    )

    /**
     * Clasifica tipo de documento desde texto OCR
     * @param text Texto completo extraído por OCR
     * @return DocumentType con tipo y confianza
     */
    fun classify(text: String): DocumentType {
        /**
         * Kotlin's uppercase() ignores the device locale, so matching does not change with the
         * user's language settings.
         */
        val upperText = text.uppercase()
        val allMarkers = mutableListOf<String>()
        var bestType = "documento"
        var bestConfidence = 0f

        // Marcadores para FACTURA
        val facturaMarkers = listOf(
            "FACTURA ELECTRONICA", "FACTURA ELECTRÓNICA", "F-[0-9]{2,3}-[0-9]{3,10}",
            "RUC.*[0-9]{11}", "FECHA DE EMISION", "FE DE ERRATAS"
        )
        /**
         * Score is the fraction of this type's markers found in the text. For example, 2 of the 6
         * factura markers gives 0.33. Markers are regular expressions; the plain ones match as
         * written.
         */
        val facturaScore = facturaMarkers.count { marker ->
            Regex(marker).containsMatchIn(upperText).also { if (it) allMarkers.add(marker) }
        }.toFloat() / facturaMarkers.size

        /**
         * Strict comparison means that on a tie the type checked earlier keeps the result, so the
         * check order sets precedence.
         */
        if (facturaScore > bestConfidence) {
            bestType = "factura"
            bestConfidence = facturaScore
        }

        // Marcadores para BOLETA
        val boletaMarkers = listOf(
            "BOLETA DE VENTA", "BOLETA ELECTRONICA", "B-[0-9]{2,3}-[0-9]{3,10}",
            "COMPROBANTE DE PAGO", "CONSUMIDOR FINAL"
        )
        /**
         * COMPROBANTE DE PAGO is also a recibo marker, so one hit raises both scores.
         */
        val boletaScore = boletaMarkers.count { marker ->
            Regex(marker).containsMatchIn(upperText).also { if (it) allMarkers.add(marker) }
        }.toFloat() / boletaMarkers.size

        if (boletaScore > bestConfidence) {
            bestType = "boleta"
            bestConfidence = boletaScore
        }

        // Marcadores para RECIBO
        val reciboMarkers = listOf(
            "RECIBO", "NUMERO DE RECIBO", "COMPROBANTE DE PAGO", "CONSTANCIA"
        )
        val reciboScore = reciboMarkers.count { marker ->
            upperText.contains(marker).also { if (it) allMarkers.add(marker) }
        }.toFloat() / reciboMarkers.size

        if (reciboScore > bestConfidence) {
            bestType = "recibo"
            bestConfidence = reciboScore
        }

        // Marcadores para NOTA_CREDITO
        val notaMarkers = listOf(
            "NOTA DE CREDITO", "NOTA DE DEBITO", "NOTA DE CRÉDITO", "NOTA DE DÉBITO"
        )
        /**
         * With 4 markers, a single hit scores 0.25, which is below the 0.3 threshold and falls
         * through to the fallback below.
         */
        val notaScore = notaMarkers.count { marker ->
            upperText.contains(marker).also { if (it) allMarkers.add(marker) }
        }.toFloat() / notaMarkers.size

        if (notaScore > bestConfidence) {
            bestType = "nota"
            bestConfidence = notaScore
        }

        // MANUSCRITO: Si no hay marcadores claros pero texto parece manuscrito
        // (muchas líneas y sin separadores de tabla)
        if (bestConfidence < 0.3f) {
            // Empty text still splits into one line, so it never reaches the 15-line threshold.
            val lineCount = text.split("\n").size
            // Runs of three or more |, +, - or = characters are treated as table borders.
            val hasStructure = text.contains(Regex("[|+\\-=]{3,}"))

            if (!hasStructure && lineCount > 15) {
                bestType = "manuscrito"
                // These fixed confidences replace any lower score from the marker checks.
                bestConfidence = 0.4f
            } else {
                bestType = "documento"
                bestConfidence = 0.2f  // Baja confianza si no hay tipo claro
            }
        }

        /**
         * distinct() removes markers shared by several types, which would otherwise be listed
         * twice.
         */
        return DocumentType(bestType, bestConfidence, allMarkers.distinct())
    }

    /**
     * Obtiene reglas de extracción según tipo de documento
     * @param docType Tipo de documento clasificado
     * @return Reglas de extracción específicas
     */
    fun getExtractionRulesForType(docType: String): ExtractionRules {
        // Matching is case-insensitive. Types without a branch, such as recibo, nota and
        // documento, get empty rules.
        return when (docType.lowercase()) {
            "factura" -> ExtractionRules(
                headers = listOf("RUC", "RAZON SOCIAL", "FECHA EMISION", "COMPROBANTE"),
                columns = listOf("ITEM", "CANTIDAD", "DESCRIPCION", "VALOR UNITARIO"),
                footers = listOf("SUBTOTAL", "IGV", "TOTAL PAGAR"),
                isSimple = false
            )
            "boleta" -> ExtractionRules(
                headers = listOf("VENDEDOR", "CLIENTE", "FECHA"),
                columns = listOf("ITEM", "CANT", "PRECIO"),
                footers = listOf("TOTAL", "PAGO"),
                isSimple = true
            )
            "manuscrito" -> ExtractionRules(
                headers = listOf("CLIENTE", "CANTIDAD", "MONTO"),
                columns = emptyList(),
                footers = listOf("TOTAL"),
                isSimple = true
            )
            else -> ExtractionRules(
                headers = emptyList(),
                columns = emptyList(),
                footers = emptyList(),
                isSimple = true
            )
        }
    }
}
