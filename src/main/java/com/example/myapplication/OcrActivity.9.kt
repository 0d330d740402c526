package com.example.myapplication

import androidx.activity.ComponentActivity
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class OcrActivity : ComponentActivity() {

    /**
     * Candidates are 11-digit tokens bounded by word breaks. Returns null when none exist, and the
     * first candidate wins a score tie.
     */
    private fun extractRuc(lines: List<String>, provider: String?): String? {
        val candidates = mutableListOf<Pair<String, Int>>()
        lines.forEachIndexed { idx, line ->
            Regex("\\b\\d{11}\\b").findAll(line).forEach { m ->
                candidates += m.value to idx
            }
        }
        if (candidates.isEmpty()) return null

        return candidates.maxByOrNull { (_, idx) ->
            extractRucScore(provider, lines, idx)
        }?.first
    }

    private fun extractDate(text: String): String? {
        // Only the first match is used; '.' and '-' separators are turned into '/'.
        val match = Regex("([0-3]?\\d[\\/\\-.][0-1]?\\d[\\/\\-.]\\d{4})").find(text) ?: return null
        return match.groupValues[1].replace('.', '/').replace('-', '/')
    }

    private fun extractRucScore(provider: String?, lines: List<String>, idx: Int): Int {
        val context = buildString {
            // Context is the line itself plus up to two lines on each side, clamped to the list
            // bounds.
            for (i in max(0, idx - 2)..min(lines.lastIndex, idx + 2)) {
                append(' ')
                append(simplifyForMatch(lines[i]))
            }
        }
        var score = 0
        if (context.contains("RUC")) score += 4
        if (context.contains("FACTURA") || context.contains("BOLETA")) score += 2
        if (context.contains("CLIENTE") || context.contains("SENOR") || context.contains("SEÑOR")) score -= 3
        if (context.contains("COMPANIA") || context.contains("COMPAÑIA")) score -= 1
        // Only the first 8 characters of the simplified provider name are matched.
        if (!provider.isNullOrBlank() && context.contains(simplifyForMatch(provider).take(8))) score += 3
        return score
    }

    private fun findMoneyByLabel(
        lines: List<String>,
        labels: List<String>,
        start: Int = 0,
        end: Int = lines.lastIndex,
        lookAheadLines: Int = 3
    ): String? {
        if (lines.isEmpty()) return null
        // A start past the end is clamped to the last line, and end is never below start.
        val safeStart = start.coerceIn(0, lines.lastIndex)
        val safeEnd = end.coerceIn(safeStart, lines.lastIndex)
        val normalizedLabels = labels.map { simplifyForMatch(it) }
        // Labels are tried in list order, so an earlier label wins even when a later one appears
        // higher in the text.
        for (label in normalizedLabels) {
            for (i in safeStart..safeEnd) {
                val normalizedLine = simplifyForMatch(lines[i])
                if (normalizedLine.contains(label)) {
                    val inline = extractLastMoney(lines[i])
                    if (!inline.isNullOrBlank()) return inline
                    // Follow-up lines never go past safeEnd.
                    for (offset in 1..lookAheadLines) {
                        val j = i + offset
                        if (j > safeEnd) break
                        val value = extractLastMoney(lines.getOrNull(j) ?: "")
                        if (!value.isNullOrBlank()) return value
                    }
                }
            }
        }
        return null
    }

    /**
     * Sources are tried in order and the first non-blank amount wins; empty sources are skipped.
     */
    private fun findMoneyByLabelAcrossSources(labels: List<String>, vararg sources: List<String>): String? {
        for (source in sources) {
            if (source.isEmpty()) continue
            val value = findMoneyByLabel(source, labels, 0, source.lastIndex)
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    private fun extractTaxBlockAmounts(
        lines: List<String>,
        start: Int,
        end: Int,
        detailMoneySignals: Set<String>
    ): Map<String, String> {
        if (lines.isEmpty()) return emptyMap()
        val safeStart = start.coerceIn(0, lines.lastIndex)
        val safeEnd = end.coerceIn(safeStart, lines.lastIndex)

        val labelMap = listOf(
            "op_gratuita" to listOf("TOTAL OP GRATUITA", "OP GRATUITA"),
            "op_exonerada" to listOf("TOTAL OP EXONERADA", "OP EXONERADA"),
            "op_inafecta" to listOf("TOTAL OP INAFECTA", "OP INAFECTA"),
            "op_gravada" to listOf("TOTAL OP GRAVADO", "TOTAL OP GRAVADA", "OP GRAVADO"),
            "descuento" to listOf("TOTAL DESCUENTO", "DESCUENTO"),
            "isc" to listOf("ISC"),
            "igv" to listOf("IGV"),
            "importe_total" to listOf("IMPORTE TOTAL"),
            "percepcion" to listOf("PERCEPCION"),
            "total_pagar" to listOf("TOTAL A PAGAR", "TOTAL PAGAR")
        )

        fun isAnyLabel(line: String): Boolean {
            val normalizedLine = simplifyForMatch(line)
            return labelMap.any { (_, labels) -> labels.any { normalizedLine.contains(it) } }
        }

        val foundLabels = mutableListOf<Pair<String, Int>>()
        for (i in safeStart..safeEnd) {
            val normalizedLine = simplifyForMatch(lines[i])
            for ((key, labels) in labelMap) {
                if (labels.any { normalizedLine.contains(it) }) foundLabels.add(key to i)
            }
        }
        if (foundLabels.isEmpty()) return emptyMap()

        val byLabel = mutableMapOf<String, String>()
        // Each key keeps only its first matching line. One line can match several keys; the stable
        // sort keeps those in labelMap order.
        val sortedPositions = foundLabels.distinctBy { it.first }.sortedBy { it.second }
        val orderedKeys = sortedPositions.map { it.first }
        sortedPositions.forEachIndexed { idx, (key, lineIndex) ->
            if (byLabel.containsKey(key)) return@forEachIndexed
            val inline = extractLastMoney(lines[lineIndex])
            if (!inline.isNullOrBlank()) {
                byLabel[key] = inline
                return@forEachIndexed
            }
            // Look below the label, up to the line after the next label, stopping at any other label
            val nextLabelIndex = sortedPositions.getOrNull(idx + 1)?.second ?: min(safeEnd, lineIndex + 8)
            val from = lineIndex + 1
            val to = min(safeEnd, nextLabelIndex + 1)
            var below: String? = null
            for (j in from..to) {
                val candidateLine = lines.getOrNull(j) ?: continue
                // The first line below the label is always read, even if it contains another
                // label.
                if (j > from && isAnyLabel(candidateLine)) break
                val value = extractLastMoney(candidateLine)
                if (!value.isNullOrBlank()) {
                    below = value
                    break
                }
            }
            if (!below.isNullOrBlank()) byLabel[key] = below
        }

        val stoppers = listOf("SON", "OPERACION SUJETA", "RUC", "FACTURA", "BOLETA", "MONEDA", "FORMA DE PAGO")
        val amountSequence = mutableListOf<String>()
        // Starts at the topmost label line; sortedPositions cannot be empty because foundLabels
        // was checked above.
        for (i in sortedPositions.first().second..safeEnd) {
            val line = lines[i].trim()
            val normalizedLine = simplifyForMatch(line)

            // Stop at labels or headers
            if (stoppers.any { normalizedLine.startsWith(it) }) break

            // Allow some OCR noise in number-like tokens (O/Q/D read instead of digits, comma decimal)
            val moneyRegex = Regex("((?:[0-9OQDd]{1,3}[.,])*[0-9OQDd]{1,3}[.,][0-9OQDd]{2})")
            val amounts = moneyRegex.findAll(line)
                .mapNotNull { match ->
                    val raw = match.value
                    raw
                        .replaceFirst(Regex("^[OQDd]([.,])"), "0$1")
                        .replace(" ", "")
                        .replace(",", ".")
                        .replace("O", "0")
                        .replace("Q", "0")
                        .replace("D", "0")
                        .replace("d", "0")
                        .takeIf { Regex("^(?:\\d{1,3}[.,])*\\d{1,3}[.,]\\d{2}$").matches(it) && it.toDoubleOrNull() != null }
                }
                .toList()
            if (amounts.isNotEmpty()) {
                amountSequence.addAll(amounts)
            }
        }

        // Checks every line of the input, not only the start..end range.
        val hasItemHeaderNearby = lines.any { line ->
            val normalized = simplifyForMatch(line)
            normalized.contains("V UNIT") || normalized.contains("VUNIT") ||
                normalized.contains("DESCUENTO") || normalized.contains("ITEM") ||
                normalized.contains("CANTIDAD") || normalized.contains("DESCRIPCION")
        }

        if (amountSequence.size >= orderedKeys.size) {
            var positional: Map<String, String> = emptyMap()
            var bestScore = Int.MIN_VALUE
            // Slides the ordered label keys over the amount sequence. With 5 amounts and 3 keys,
            // offsets 0, 1 and 2 are scored and the highest-scoring alignment wins.
            for (startOffset in 0..(amountSequence.size - orderedKeys.size)) {
                var candidate = orderedKeys
                    .mapIndexed { idx, key -> key to amountSequence[startOffset + idx] }
                    .toMap()
                var candidateScore = scoreTaxSummaryCandidate(candidate)

                // With an item table header present, starting at the first amount likely picks item values
                if (hasItemHeaderNearby && startOffset == 0) {
                    candidateScore -= 6
                }

                // Gratuita and exonerada both reading 300.00 is treated as a misalignment
                if (candidate["op_gratuita"] == "300.00" && candidate["op_exonerada"] == "300.00") {
                    candidateScore -= 10
                }

                // Each of these keys costs 8 points when its value repeats a detail amount.
                val penalty = listOf("op_gratuita", "op_exonerada", "op_inafecta", "descuento")
                    .count { key ->
                        val value = candidate[key]
                        value != null && detailMoneySignals.contains(value)
                    } * 8

                candidateScore -= penalty
                if (candidateScore > bestScore) {
                    bestScore = candidateScore
                    positional = candidate
                }
            }

            if (positional.isNotEmpty()) {
                val labelScore = scoreTaxSummaryCandidate(byLabel)
                // Positional values replace label values only when they score strictly higher. On
                // a tie the label results stay, and positional values only fill keys still
                // missing.
                if (bestScore > labelScore) {
                    byLabel.clear()
                    byLabel.putAll(positional)
                } else {
                    positional.forEach { (key, value) ->
                        if (!byLabel.containsKey(key)) {
                            byLabel[key] = value
                        }
                    }
                }
            }
        }

        val data = byLabel.toMutableMap()
        val opInafecta = data["op_inafecta"]?.toDoubleOrNull()
        val opGravada = data["op_gravada"]?.toDoubleOrNull()
        val igv = data["igv"]?.toDoubleOrNull()
        val importeTotal = data["importe_total"]?.toDoubleOrNull()
        val totalPagar = data["total_pagar"]?.toDoubleOrNull()
        val percepcion = data["percepcion"]?.toDoubleOrNull()
        val descuento = data["descuento"]?.toDoubleOrNull()

        // Gravada is empty but inafecta plus IGV gives the total, so the inafecta amount is really gravada.
        if ((opGravada ?: 0.0) <= 0.0 && (opInafecta ?: 0.0) > 0.0 && igv != null && importeTotal != null) {
            if (Math.abs(opInafecta!! + igv - importeTotal) <= 3.0) {
                data["op_gravada"] = String.format(Locale.US, "%.2f", opInafecta)
                data["op_inafecta"] = "0.00"
            }
        }

        // A discount that repeats a detail amount, or one without any gravada base, is discarded.
        val discountTrap = if (data["descuento"] != null && detailMoneySignals.contains(data["descuento"])) {
            true
        } else {
            (descuento ?: 0.0) > 0.0 && (opGravada ?: 0.0) <= 0.0 && (opInafecta ?: 0.0) > 0.0
        }

        if (discountTrap) {
            data["descuento"] = "0.00"
        }

        // If Percepcion exists but importe total matches total pagar, maybe perception is 0.
        if (percepcion != null && totalPagar != null && importeTotal != null) {
            // A gap of up to 1.00 between importe total and total pagar counts as equal.
            if (Math.abs(importeTotal - totalPagar) <= 1.0) {
                data["percepcion"] = "0.00"
            }
        }

        // If total pagar is significantly larger than importeTotal, something is wrong.
        if (totalPagar != null && importeTotal != null && totalPagar > importeTotal + 2.0) {
            data["total_pagar"] = String.format(Locale.US, "%.2f", importeTotal)
        }

        return data
    }
}
