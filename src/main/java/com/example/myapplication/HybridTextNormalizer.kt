package com.example.myapplication

/**
 * Normalizador híbrido que:
 * 1. Detecta y corrige errores típicos de OCR
 * 2. Identifica campos por diccionario de términos clave
 * 3. Evalúa calidad del texto crudo
 * 4. Prepara el texto para extracción estructurada
 */
class HybridTextNormalizer {
    
    // Correcciones de OCR conocidas
    private val commonOcrErrors = mapOf(
        // Letras que se leen como números
        "O" to "0", "o" to "0", "Q" to "0", "q" to "0", "D" to "0", "d" to "0",
        "I" to "1", "i" to "1", "l" to "1", "L" to "1",
        "S" to "5", "s" to "5",
        "Z" to "2", "z" to "2",
        "B" to "8", "b" to "8",
        "T" to "7", "t" to "7",
        "G" to "9", "g" to "9",
        // Letras acentuadas y eñes a su forma simple
        "Á" to "A", "á" to "a", "É" to "E", "é" to "e", 
        "Í" to "I", "í" to "i", "Ó" to "O", "ó" to "o",
        "Ú" to "U", "ú" to "u", "Ü" to "U", "ü" to "u",
        "Ñ" to "N", "ñ" to "n"
    )
    
    // Diccionario de campos típicos de comprobantes peruanos
    private val keywordDictionary = mapOf(
        // Identificación
        "ruc" to listOf("RUC", "R.U.C", "RUC NO", "RUC #", "RUC:"),
        "razon_social" to listOf("RAZON SOCIAL", "RAZÓN SOCIAL", "EMPRESA", "EMITIDO POR"),
        "cliente" to listOf("CLIENTE", "SEÑOR", "SEÑORA", "SR.", "SRA."),
        "fecha" to listOf("FECHA", "FECHA EMISION", "FECHA VENCIMIENTO", "EMISION"),
        // Montos
        "subtotal" to listOf("SUBTOTAL", "SUB TOTAL", "VALOR VENTA"),
        "total" to listOf("TOTAL PAGAR", "TOTAL A PAGAR", "IMPORTE TOTAL", "TOTAL"),
        "igv" to listOf("IGV", "I.G.V", "IVA"),
        "descuento" to listOf("DESCUENTO", "DSCTO", "DESC."),
        "isc" to listOf("ISC", "I.S.C"),
        // Productos
        "item" to listOf("ITEM", "NUMERO", "Nº"),
        "cantidad" to listOf("CANTIDAD", "CANT.", "QTY"),
        "descripcion" to listOf("DESCRIPCION", "DESCRIPCIÓN", "PRODUCTO", "CONCEPTO"),
        "precio_unitario" to listOf("VALOR UNITARIO", "V. UNIT", "V.UNIT", "PRECIO"),
        // Operaciones
        "op_gravada" to listOf("TOTAL OP. GRAVADA", "OP GRAVADA", "OPERACION GRAVADA"),
        "op_exonerada" to listOf("TOTAL OP. EXONERADA", "OP EXONERADA", "OPERACION EXONERADA"),
        "op_inafecta" to listOf("TOTAL OP. INAFECTA", "OP INAFECTA", "OPERACION INAFECTA"),
        // Referencias
        "comprobante" to listOf("NUMERO COMPROBANTE", "N° COMPROBANTE", "FACTURA", "BOLETA"),
        "moneda" to listOf("MONEDA", "SOLES", "DOLARES", "PEN", "USD")
    )
    
    /**
     * Empty input still scores 0.9: its single empty line counts as one fragment and costs 0.1.
     */
    fun normalize(rawText: String): NormalizedText {
        // 1. Limpiar errores básicos de OCR
        var cleaned = rawText
        // Pairs are applied in map order. A letter read as a digit is swapped only where it sits
        // between two digits, so words keep their letters; the accent pairs replace every
        // occurrence.
        commonOcrErrors.forEach { (wrong, correct) ->
            cleaned = if (correct.all { it.isDigit() }) {
                cleaned.replace(Regex("(?<=\\d)${Regex.escape(wrong)}(?=\\d)"), correct)
            } else {
                cleaned.replace(wrong, correct)
            }
        }
        
        // 2. Normalizar espacios y saltos de línea
        cleaned = cleaned
            .replace("\r", "\n")
            .replace("\t", " ")
            .replace("\u00A0", " ") // non-breaking space
            .replace(Regex("[^\\S\n]+"), " ")
            .replace(Regex("\n{2,}"), "\n")
        
        // 3. Detectar campos por keywords
        val detectedFields = detectKeywordFields(cleaned)
        
        // 4. Evaluar calidad
        val qualityScore = evaluateTextQuality(cleaned)
        
        // The fallback threshold sits between isLowConfidence (< 0.4) and isHighConfidence
        // (>= 0.7), so a 0.45 text requires the AI fallback yet is not low confidence.
        return NormalizedText(
            original = rawText,
            cleaned = cleaned,
            detectedFields = detectedFields,
            quality = qualityScore,
            requiresAiFallback = qualityScore.score < 0.5f
        )
    }
    
    private fun detectKeywordFields(text: String): Map<String, List<String>> {
        val detected = mutableMapOf<String, MutableList<String>>()
        // Uppercasing makes matching case-insensitive against the all-caps keyword lists.
        val upperText = text.uppercase()
        
        keywordDictionary.forEach { (field, keywords) ->
            keywords.forEach { keyword ->
                if (upperText.contains(keyword)) {
                    // Substring match: "TOTAL A PAGAR" records both itself and "TOTAL" under
                    // "total". Fields with no hit get no entry.
                    detected.getOrPut(field) { mutableListOf() }.add(keyword)
                }
            }
        }
        
        return detected
    }
    
    private fun evaluateTextQuality(text: String): TextQuality {
        var score = 1.0f
        
        // Penalizar caracteres extraños
        val weirdChars = text.count { !it.isLetterOrDigit() && " .,;:-\n".indexOf(it) == -1 }
        // Weird characters per ten characters. 200 chars with 5 weird ones subtract 5 / 20 * 0.2 =
        // 0.05.
        score -= (weirdChars.toFloat() / (text.length / 10).coerceAtLeast(1)) * 0.2f
        
        // Bonificar números estructurados (fechas, montos)
        val digitPatterns = Regex("\\d+").findAll(text).count()
        // Digit runs per twenty characters. 200 chars with 12 runs add 12 / 10 * 0.15 = 0.18.
        score += (digitPatterns.toFloat() / (text.length / 20).coerceAtLeast(1)) * 0.15f
        
        // Bonificar keywords conocidos
        val keywords = listOf("RUC", "FACTURA", "TOTAL", "IGV", "FECHA")
        val keywordCount = keywords.count { text.contains(it, ignoreCase = true) }
        // Each keyword found adds 0.04, up to 0.2.
        score += (keywordCount.toFloat() / keywords.size) * 0.2f
        
        // Penalizar fragmentación
        val fragments = text.split("\n").count { it.length < 5 }
        // Lines shorter than 5 chars count as fragments, weighed per third of the line count. The
        // divisor is at least 1.
        score -= (fragments.toFloat() / (text.split("\n").size / 3).coerceAtLeast(1)) * 0.1f
        
        // The ratios are unbounded, so clamping keeps the score within 0..1.
        score = score.coerceIn(0f, 1f)
        
        // Integer division sets the thresholds, so under 100 chars "missing_numbers" is never
        // flagged.
        return TextQuality(
            score = score,
            isHighConfidence = score >= 0.7f,
            isLowConfidence = score < 0.4f,
            issues = listOf(
                "weird_chars" to (weirdChars > text.length / 20),
                "fragmented_text" to (fragments > text.split("\n").size / 3),
                "missing_numbers" to (digitPatterns < text.length / 100)
            ).filter { it.second }.map { it.first }
        )
    }
}
