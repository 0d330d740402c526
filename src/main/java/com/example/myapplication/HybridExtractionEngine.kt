/*
 * Turns raw receipt or invoice text into a JSON record of header fields, line items and quality
 * flags. extractFields drives the whole flow: it normalizes the text, classifies it, looks up the
 * extraction rules for that type and runs the keyword and regex pass and the table scan over the
 * cleaned text. It then decides whether an AI fallback is needed and scores confidence. Apart from
 * the normalizer, the classifier and the fixed posList, nothing is kept between calls.
 */
package com.example.myapplication

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class HybridExtractionEngine {

    private val normalizer = HybridTextNormalizer()
    private val classifier = DocumentClassifier()
    /**
     * Each name is matched as a substring of the uppercased text, and every match overwrites
     * pos_provider, so the last listed name present wins: text containing both IZIPAY and VISANET
     * yields VISANET.
     */
    private val posList = listOf(
        "IZIPAY",
        "VISANET",
        "MASTERCARD"
    )

    /**
     * Normalization must come first because classification, rule lookup and both extractors all
     * read normalized.cleaned. The success flag in the result is always true.
     */
    fun extractFields(rawText: String): ExtractionResult {
        val normalized = normalizer.normalize(rawText)
        val classification = classifier.classify(normalized.cleaned)
        val rules = classifier.getExtractionRulesForType(classification.type)

        val json = JSONObject().apply {
            put("schema_version", 3)
            put("document_type", classification.type)
            put("document_confidence", classification.confidence)
            put("detection_markers", JSONArray(classification.markers))
            put("text_quality_score", normalized.quality.score)
            put("text_quality_issues", JSONArray(normalized.quality.issues))
        }

        // Only non-empty values are copied, so a key missing from the JSON means the field was not
        // found.
        val extracted = extractByRegexAndKeywords(normalized.cleaned, rules)
        extracted.forEach { (k, v) ->
            if (v.isNotEmpty()) json.put(k, v)
        }

        val items = extractItemsFromTable(normalized.cleaned)
        if (items.length() > 0) json.put("items", items)

        // Falta al menos uno de los campos de cabecera
        val missingPriorityData = rules.headers.any { label ->
            val fieldName = label.lowercase().replace(" ", "_")
            // Each header label becomes a JSON key by lowercasing it and turning spaces into
            // underscores, so "Numero Comprobante" is checked as numero_comprobante. A label whose
            // key is never produced always counts as missing.
            json.optString(fieldName, "").isEmpty()
        }

        // A low-quality text with all headers present stays regex-only, for example score 0.5 with
        // no missing header. The type "manuscrito" forces the fallback whatever the score.
        val requiresAiFallback = (normalized.quality.score < 0.6f && missingPriorityData) ||
            classification.type == "manuscrito"
        json.put("requires_ai_fallback", requiresAiFallback)
        json.put("extraction_method", if (requiresAiFallback) "hybrid_regex_ai" else "regex_only")
        json.put("extraction_confidence", calculateConfidence(extracted, classification.confidence))

        return ExtractionResult(
            true,
            json,
            normalized,
            classification,
            rules,
            requiresAiFallback
        )
    }

    /**
     * Later steps read earlier results: the tax check needs total, and the last proveedor fallback
     * needs comercio, so the order of the steps matters.
     */
    private fun extractByRegexAndKeywords(text: String, rules: ExtractionRules): Map<String, String> {
        val result = mutableMapOf<String, String>()
        val textUp = text.uppercase()
        val lines = text.split('\n').map { it.trim() }.filter { it.isNotBlank() }

        // Usamos findAll para tomar el ÚLTIMO monto de la línea
        val moneyRegex = Regex("(?<!\\d)((?:\\d{1,3}(?:[.,]\\d{3})+|\\d+)[.,]\\d{2})(?![.,]?\\d)")

        posList.forEach { pos -> if (textUp.contains(pos)) result["pos_provider"] = pos }

        // The search runs on the uppercased text, so comercio is stored in upper case and holds
        // the rest of the line after the label and any spaces or colons.
        val comercioMatch = Regex("COMERCIO[ :]*([^\\s:][^\n]*)", RegexOption.IGNORE_CASE).find(textUp)
        comercioMatch?.let { match ->
            match.groupValues[1].replace(Regex(""), "").trim().takeIf { it.isNotBlank() }?.let { name ->
                result["comercio"] = name
            }
        }

        // A number starting with 20 is preferred over one starting with 10. With 20123456789 and
        // 10456789012, ruc gets the first and ruc_persona the second. ruc_persona is set only when
        // both kinds exist.
        val rucs = Regex("\\b(\\d{11})\\b").findAll(text).map { it.groupValues[1] }.toList()
        val ruc20 = rucs.firstOrNull { it.startsWith("20") }
        val persona = rucs.firstOrNull { it.startsWith("10") }
        (ruc20 ?: persona)?.let { result["ruc"] = it }
        persona?.let { if (ruc20 != null) result["ruc_persona"] = it }

        // Takes the first d/m/yyyy-shaped token. Day and month are not range-checked.
        Regex("(?<!\\d)(\\d{1,2}/\\d{1,2}/\\d{4})(?!\\d)").find(text)?.let {
            result["fecha"] = it.groupValues[1]
        }

        // Paso 1: buscar labels específicos y leer el monto en la misma línea.
        fun lastMoney(line: String): String? {
            // Keeps only the last amount on the line, normalized. For "2 x 5.00 10.00" it returns
            // "10.00". Amounts need exactly two decimals, and the lookarounds stop a match from
            // starting or ending inside a longer number.
            val matches = moneyRegex.findAll(line)
            var last: String? = null
            for (m in matches) {
                last = normalizeMoney(m.groupValues[1])
            }
            return last?.takeIf { it.isNotBlank() }
        }

        // 1a. "TOTAL A PAGAR"
        if (result["total"].isNullOrBlank()) {
            // Labels are tried in priority order, and each tier runs only while total is still
            // blank. A line that has the label but no amount lets the next tier try.
            lines.firstOrNull { it.uppercase().contains("TOTAL A PAGAR") }?.let { line ->
                lastMoney(line)?.let { result["total"] = it }
            }
        }

        // 1b. "IMPORTE TOTAL"
        if (result["total"].isNullOrBlank()) {
            lines.firstOrNull { it.uppercase().contains("IMPORTE TOTAL") }?.let { line ->
                lastMoney(line)?.let { result["total"] = it }
            }
        }

        // 1c. "TOTAL VENTA"
        if (result["total"].isNullOrBlank()) {
            lines.firstOrNull { it.uppercase().contains("TOTAL VENTA") }?.let { line ->
                lastMoney(line)?.let { result["total"] = it }
            }
        }

        // 1d. Línea que empieza con "TOTAL" pero no empieza con "SUBTOTAL" ni contiene "TOTAL OP"
        if (result["total"].isNullOrBlank()) {
            // Excludes subtotal rows and lines containing "TOTAL OP", so they are not mistaken for
            // the grand total.
            val candidate = lines.firstOrNull { ln ->
                val up = ln.uppercase()
                up.trim().startsWith("TOTAL") && !up.trim().startsWith("SUBTOTAL") &&
                !up.contains("TOTAL OP")
            }
            candidate?.let { line ->
                lastMoney(line)?.let { result["total"] = it }
            }
        }

        // 1e. Último monto en los últimos 600 caracteres del texto
        if (result["total"].isNullOrBlank()) {
            // Last resort: the final amount within the last 600 characters, whatever its label.
            val allPrices = moneyRegex.findAll(text.takeLast(600)).toList()
            allPrices.lastOrNull()?.groupValues?.get(1)?.let { raw ->
                result["total"] = normalizeMoney(raw).takeIf { it.isNotBlank() } ?: return@let
            }
        }

        // Subtotal / Valor venta
        if (result["subtotal"].isNullOrBlank()) {
            // The first line with any subtotal label wins, and its last amount is used.
            lines.firstOrNull { ln ->
                val up = ln.uppercase()
                up.contains("SUBTOTAL") || up.contains("SUB TOTAL") || up.contains("VALOR VENTA")
            }?.let { line ->
                lastMoney(line)?.let { result["subtotal"] = it }
            }
        }

        // Matches a series and number such as "F001-123": F, B or E, three alphanumerics, a dash
        // and 1 to 8 digits.
        val serieMatch = Regex("\\b[FBE][A-Z0-9]{3}-\\d{1,8}\\b").find(text)
        serieMatch?.let { result["numero_comprobante"] = it.value }

        // Impuesto
        lines.firstOrNull { ln ->
            val up = ln.uppercase()
            up.contains("IGV") || up.contains("ISC")
        }?.let { line ->
            val taxMatch = Regex("(?i)(?:IGV|ISC)[^0-9\n]*(?:\\d{1,2}(?:[.,]\\d+)?\\s*%)?[^0-9\n]*(?<!\\d)((?:\\d{1,3}(?:[.,]\\d{3})+|\\d+)[.,]\\d{2})(?![.,]?\\d)").find(line)
            if (taxMatch != null) {
                val igv = normalizeMoney(taxMatch.groupValues[1])
                if (igv.isNotBlank()) result["igv"] = igv
            } else {
                // With no amount after the label in that shape, the line's last amount is used.
                lastMoney(line)?.let { result["igv"] = it }
            }
        }

        // Si el impuesto no está entre 14% y 22% del total, se recalcula como 18/118 del total
        run {
            val taxVal = result["igv"]?.toDoubleOrNull()
            val totalVal = result["total"]?.toDoubleOrNull()
            if (taxVal != null && totalVal != null && totalVal > 0) {
                val ratio = taxVal / totalVal
                if (ratio < 0.14 || ratio > 0.22) {
                    result["igv"] = String.format(Locale.US, "%.2f", totalVal * 18.0 / 118.0)
                }
            }
        }

        // Proveedor: hasta 4 líneas antes del tipo de comprobante
        run {
            val tipoIdx = lines.indexOfFirst { ln ->
                val up = ln.uppercase()
                up.contains("FACTURA ELECTRONICA") || up.contains("BOLETA ELECTRONICA")
            }
            // The document-type line must have at least one line above it. The loop walks upward
            // over at most four lines, skips lines with RUC, URLs or only digits, spaces and
            // dashes, and takes the first 4 to 80 character line that has a letter.
            if (tipoIdx > 0) {
                    for (i in (tipoIdx - 1) downTo maxOf(0, tipoIdx - 4)) {
                        val candidate = lines[i]
                        val cu = candidate.uppercase()
                        if (cu.contains("RUC") || cu.contains("HTTP") ||
                            cu.contains("WWW") ||
                            cu.all { it.isDigit() || it == ' ' || it == '-' }) continue
                        if (candidate.length in 4..80 && candidate.any { it.isLetter() }) {
                            result["proveedor"] = candidate
                            break
                        }
                    }
            }
        }

        // Fallback: proveedor buscado en el texto completo
        if (result["proveedor"].isNullOrBlank()) {
            // Searches the original text, so this proveedor keeps its case, unlike comercio.
            Regex("(?:PROVEEDOR|RAZON SOCIAL)[ :]*([^\\s:][^\n]*)", RegexOption.IGNORE_CASE).find(text)?.let {
                result["proveedor"] = it.groupValues[1].trim()
            }
        }

        if (result["proveedor"].isNullOrBlank() && !result["comercio"].isNullOrBlank()) {
            result["proveedor"] = result["comercio"] ?: ""
        }

        return result
    }

    /**
     * Line scan: a line with two or more header keywords switches into table mode. The first line
     * with a footer keyword stops the whole scan. Lines in between are kept if they contain no
     * header keyword or are at least 50 characters long.
     */
    private fun extractItemsFromTable(text: String): JSONArray {
        val items = JSONArray()
        val headerKeywords = setOf("DESCRIPCION", "DESCRIPCIÓN", "CODIGO", "CÓDIGO", "CANTIDAD", "CANT", "PRECIO", "IMPORTE", "V UNIT", "V.UNIT", "UNITARIO", "ITEM", "PARTIDA")
        val footerKeywords = setOf("SUBTOTAL", "TOTAL A PAGAR", "IMPORTE TOTAL", "IGV", "ISC", "PERCEPCION", "GRAVADA", "OBSERVACION")
        val cleanupRegex = Regex("(?<!\\d)((?:\\d{1,3}(?:[.,]\\d{3})+|\\d+)[.,]\\d{2})(?![.,]?\\d)")
        val percentRegex = Regex("\\d+(?:[.,]\\d+)?\\s*%")

        val lines = text.split('\n').map { it.trim() }.filter { it.isNotBlank() }
        val tableLines = mutableListOf<String>()
        var inTable = false

        for (line in lines) {
            val upper = line.uppercase()
            val headerCount = headerKeywords.count { upper.contains(it) }
            if (headerCount >= 2) { inTable = true; continue }
            if (inTable) {
                if (footerKeywords.any { upper.contains(it) }) break
                val clean = upper.replace(Regex("[^A-Z0-9]"), "")
                // Lines without any letter or digit, such as separator rows, are skipped.
                if (clean.isEmpty()) continue
                if (headerCount < 1 || line.length >= 50) {
                    tableLines.add(line)
                }
            }
        }

        // Strips amounts, percentages and a leading item number. "1 ARROZ 2.50 5.00" becomes
        // "ARROZ", which passes the 5-character and 3-letter checks and is kept.
        tableLines.forEach { line ->
            val cleaned = line.replace(cleanupRegex, "").replace(percentRegex, "")
                .replace(Regex("\\s+"), " ")
                .replace(Regex(""), "")
                .replace(Regex("^\\d+\\s+"), "").trim()
                .replace(Regex("\\s+"), " ").trim()
            if (cleaned.length < 5) return@forEach
            if (cleaned.count { it.isLetter() } < 3) return@forEach
            items.put(cleaned)
        }

        return items
    }

    /**
     * Five non-empty fields give full weight. For example, 3 fields with type confidence 0.9 give
     * 0.54, while 7 fields give 1.26, which is clamped to 1.
     */
    private fun calculateConfidence(extracted: Map<String, String>, typeConfidence: Float): Float {
        var found = 0
        extracted.forEach { (_, v) -> if (v.isNotEmpty()) found++ }
        return ((found / 5f) * typeConfidence).coerceIn(0f, 1f)
    }

    /**
     * The separator that appears last is taken as the decimal point. "1.234,56" and "1,234.56"
     * both become "1234.56". With only a comma, exactly two digits after it mean decimals, so
     * "12,50" gives "12.50" and "1,234" gives "1234.00".
     */
    private fun normalizeMoney(money: String): String {
        val cleaned = money.trim().replace(Regex("[^0-9,.]"), "")
        if (cleaned.isBlank()) return money

        val lastComma = cleaned.lastIndexOf(',')
        val lastDot = cleaned.lastIndexOf('.')

        val normalized = when {
            lastComma > 0 && lastDot > 0 -> {
                if (lastComma > lastDot) {
                    cleaned.replace(".", "").replace(',', '.')
                } else {
                    cleaned.replace(",", "")
                }
            }
            lastComma > 0 -> {
                val decimals = cleaned.length - lastComma - 1
                if (decimals == 2) cleaned.replace(',', '.') else cleaned.replace(",", "")
            }
            else -> cleaned
        }

        return try {
            val value = normalized.toDouble()
            // The result is always two decimals in US format. A zero value or an unparseable
            // string returns the input unchanged.
            if (value > 0.0) String.format(Locale.US, "%.2f", value) else money
        } catch (e: Exception) {
            money
        }
    }
}
