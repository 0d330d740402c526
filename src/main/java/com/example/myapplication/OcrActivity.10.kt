package com.example.myapplication

import androidx.activity.ComponentActivity
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OcrActivity : ComponentActivity() {
    private val client = OkHttpClient()
    private val prefsName: String
    private val ocrKey: String
    private fun extractTaxBlockAmountsMatch(match: MatchResult): String? {
        val raw = match.value
        return normalizeMoney(raw)
    }

    /**
     * Returns amounts seen at least twice in the inclusive line range, ignoring tax summary rows.
     */
    private fun collectRepeatedMoneySignals(lines: List<String>, startIndex: Int, endIndex: Int): Set<String> {
        if (lines.isEmpty()) return emptySet()
        // The empty check above is required; coerceIn throws on the range 0..-1.
        val s = startIndex.coerceIn(0, lines.lastIndex)
        var e2 = endIndex.coerceIn(s, lines.lastIndex)
        // A single-line range returns empty before any matching.
        if (e2 <= s) return emptySet()
        val counts = mutableListOf<String>()
        // Only O, Q, D and d pass as digit look-alikes here; normalizeMoney maps them to 0.
        val numRegex = Regex("((?:[0-9OQDd]{1,3}[.,])*[0-9OQDd]{1,3}[.,][0-9OQDd]{2})")
        var i = s
        while (i <= e2) {
            val line = lines[i]
            val simple = simplifyForMatch(line)
            if (simple.contains("TOTAL OP") || simple.contains("IGV") || simple.contains("ISC") || simple.contains("IMPORTE TOTAL")) { i++; continue }
            for (m in numRegex.findAll(line)) {
                val amt = normalizeMoney(m.value)
                if (amt != null) counts.add(amt)
            }
            i++
        }
        val freq = counts.groupingBy { it }.eachCount()
        // keep amounts that appear at least twice
        return freq.filter { it.value >= 2 }.keys
    }

    /**
     * Higher score means a more self-consistent tax summary; missing or unparsable fields count as
     * absent.
     */
    private fun scoreTaxSummaryCandidate(candidate: Map<String, String>): Int {
        val total = candidate["total_pagar"]?.toDoubleOrNull()
        val importeTotal = candidate["importe_total"]?.toDoubleOrNull()
        val opGravada = candidate["op_gravada"]?.toDoubleOrNull()
        val igv = candidate["igv"]?.toDoubleOrNull()
        val percepcion = candidate["percepcion"]?.toDoubleOrNull()
        val opGratuita = candidate["op_gratuita"]?.toDoubleOrNull()
        val opExonerada = candidate["op_exonerada"]?.toDoubleOrNull()
        val opInafecta = candidate["op_inafecta"]?.toDoubleOrNull()
        val descuento = candidate["descuento"]?.toDoubleOrNull()
        val isc = candidate["isc"]?.toDoubleOrNull()
    var score = 0

        // Prefer whenever total pagar is present (strong signal)
        if (total != null && total > 0.0) score += 10 else score -= 8
        // If importe_total is present, add moderate score
        if (importeTotal != null && importeTotal > 0.0) score += 8 else score -= 6
        // If total pagar exists and is not wildly greater than importe_total, add score
        if (importeTotal != null && total != null && total <= importeTotal + 1.0) score += 8
        if (percepcion != null && total != null && percepcion <= total + 1.0) score += 4

        // Example: op_gravada 100.00, igv 18.00, importe_total 118.00 gives difference 0 (+20) and
        // ratio 0.18 (+8).
        if (opGravada != null && igv != null && importeTotal != null) {
            val sum = opGravada + igv
            val falta = kotlin.math.abs(sum - importeTotal)
            // Allow small differences (rounding) as a match
            if (falta <= 2.5) score += 20
            else if (falta <= 8.0) score += 8 else score -= 6
            if (opGravada > 0.0) {
                val ratio = igv / opGravada
                if (ratio in 0.15..0.21) score += 8
            }
        }

        // Small positive if other tax fields are zero/absent
        if ((opGratuita ?: 0.0) == 0.0) score += 2
        if ((opExonerada ?: 0.0) == 0.0) score += 2
        if ((opInafecta ?: 0.0) == 0.0) score += 2
        if ((descuento ?: 0.0) == 0.0) score += 2
        if ((isc ?: 0.0) == 0.0) score += 2

        return score
    }

    /**
     * Takes the first amount on the first line with amounts after a "MONTO" header in the quota
     * block; otherwise searches by label.
     */
    private fun extractMontoCuota(lines: List<String>): String? {
        val quotaIndex = lines.indexOfFirst {
            it.contains("Nro. Cuota", true) ||
                it.contains("Nro Cuota", true) ||
                it.contains("Numero Cuota", true)
        }
        if (quotaIndex < 0) {
            return findMoneyByLabel(lines, listOf("Monto Cuota", "Importe Cuota"))
        }

        val blockStopMarkers = listOf("DETRACCION", "% DETRACCION", "MONTO DETRACCION", "RUC", "FACTURA")
        var seenMonto = false

        val candidates = mutableListOf<String>()
        // Covers the quota line plus up to 18 following lines.
        for (j in quotaIndex..minOf(lines.lastIndex, quotaIndex + 18)) {
            val simple = simplifyForMatch(lines[j])
            if (blockStopMarkers.any { simple.contains(it) }) break

            if (simple == "MONTO" || simple.startsWith("MONTO ")) {
                seenMonto = true
                continue
            }

            if (seenMonto) {
                val lineCandidates = Regex("((?:\\d{1,3}[.,])*\\d{1,3}[.,]\\d{2})")
                    .findAll(lines[j])
                    .mapNotNull { normalizeMoney(it.value) }
                    .toList()
                if (lineCandidates.isNotEmpty()) {
                    candidates.addAll(lineCandidates)
                    break
                }
            }
        }

        return candidates.firstOrNull() ?: findMoneyByLabel(lines, listOf("Monto Cuota", "Importe Cuota"))
    }

    private fun extractMontoDetraccion(lines: List<String>, startIndex: Int): String? {
        // For an empty list coerceAtLeast(0) keeps coerceIn valid, and the loop 0..-1 runs zero
        // times.
        val start = startIndex.coerceIn(0, lines.lastIndex.coerceAtLeast(0))
        for (i in start..lines.lastIndex) {
            val simple = simplifyForMatch(lines[i])
            if (simple.contains("MONTO DETRACCION") || simple.contains("IMPORTE NETO")) {
                val moneyGroup = mutableListOf<String>()
                val sameLine = extractLastMoney(lines[i])
                if (sameLine != null) {
                    moneyGroup.add(sameLine)
                }
                for (offset in 1..4) {
                    val nextLine = lines.getOrNull(i + offset) ?: continue
                    val amount = extractLastMoney(nextLine)
                    if (amount != null) {
                        moneyGroup.add(amount)
                    }
                }
                if (moneyGroup.isNotEmpty()) {
                    // The largest amount from the label line and the next four lines wins;
                    // unparsable values rank as 0.0.
                    return moneyGroup.maxByOrNull { it.toDoubleOrNull() ?: 0.0 }
                }
            }
        }
        return findMoneyByLabel(lines, listOf("Monto detraccion", "Monto detracci\u00f3n", "Importe Neto"), start, lines.lastIndex)
    }

    /**
     * Returns the amount in words from a "SON" line, taken after its colon or from one of the next
     * two lines naming a currency.
     */
    private fun extractAmountInWords(lines: List<String>): String? {
        for (i in lines.indices) {
            val line = lines[i]
            val simple = simplifyForMatch(line)
            if (!simple.startsWith("SON")) continue

            val inline = line.substringAfter(":", "").trim()
            if (inline.length > 8 && inline.any { it.isLetter() } && !inline.matches(Regex("\\d+"))) return inline

            for (j in (i + 1)..minOf(lines.lastIndex, i + 2)) {
                val candidate = lines[j].trim()
                val candidateSimple = simplifyForMatch(candidate)
                // These are substring checks, so "PEN" also matches inside longer words.
                val hasCurrency = candidateSimple.contains("SOLES") || candidateSimple.contains("DOLARES") ||
                    candidateSimple.contains("PEN") || candidateSimple.contains("USD")
                if (candidate.length > 8 && candidate.any { it.isLetter() } && hasCurrency) {
                    return candidate
                }
            }
        }
        return null
    }

    private fun extractLastMoney(text: String): String? {
        val matches = Regex("((?:[0-9OQDd]{1,3}[.,])*[0-9OQDd]{1,3}[.,][0-9OQDd]{2})").findAll(text).toList()
        if (matches.isEmpty()) return null
        // Scanning from the end makes the rightmost valid amount win.
        for (match in matches.asReversed()) {
            val normalized = normalizeMoney(match.value)
            if (!normalized.isNullOrBlank()) return normalized
        }
        return null
    }

    /**
     * Turns an OCR money token into a "%.2f" dot-decimal string; returns null when nothing parses
     * or the value is zero, negative or above 9999999.99.
     */
    private fun normalizeMoney(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Letters that OCR confuses with digits become digits, so "1O5,5O" becomes "105,50".
        var cleaned = raw
            .replace('O', '0')
            .replace('o', '0')
            .replace('Q', '0')
            .replace('q', '0')
            .replace('D', '0')
            .replace('d', '0')
            .replace('S', '5')
            .replace('s', '5')
            .replace('Z', '2')
            .replace('z', '2')
            .replace('B', '8')
            .replace('b', '8')
            .replace('I', '1')
            .replace('i', '1')
            .replace('l', '1')
            .replace('L', '1')
            .replace('T', '7')
            .replace('t', '7')

        // Only digits and both separators survive, so currency signs and spaces are dropped.
        cleaned = cleaned.replace(Regex("[^0-9,\\.]"), "")
        if (cleaned.isBlank()) return null
        if (!cleaned.any { it.isDigit() }) return null

        // A leading separator gets a zero so ".50" parses as 0.50.
        if (cleaned.startsWith(".")) cleaned = "0$cleaned"
        if (cleaned.startsWith(",")) cleaned = "0$cleaned"

        val lastComma = cleaned.lastIndexOf(',')
        val lastDot = cleaned.lastIndexOf('.')
        // With both separators, the last one is the decimal mark: "1.234,56" and "1,234.56" both
        // give 1234.56.
        cleaned = when {
            lastComma >= 0 && lastDot >= 0 -> {
                if (lastComma > lastDot) {
                    cleaned.replace(".", "").replace(',', '.')
                } else {
                    cleaned.replace(",", "")
                }
            }
            // A lone comma is decimal only with exactly two digits after it: "12,50" is 12.50, but
            // "1,234" is 1234.
            lastComma >= 0 -> {
                val decimals = cleaned.length - lastComma - 1
                if (decimals == 2) cleaned.replace(',', '.') else cleaned.replace(",", "")
            }
            // The same rule applies to a lone dot, so "12.5" becomes 125.
            lastDot >= 0 -> {
                val decimals = cleaned.length - lastDot - 1
                if (decimals != 2) cleaned.replace(".", "") else cleaned
            }
            else -> cleaned
        }.trim()

        val value = cleaned.toDoubleOrNull() ?: return null
        if (value <= 0.0) return null
        if (value > 9999999.99) return null

        // Locale.US keeps the dot as decimal mark whatever the device locale.
        return String.format(Locale.US, "%.2f", value)
    }

    private fun loadHistory(): List<String> {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val raw = prefs.getString(ocrKey, null) ?: return emptyList()
        // Entries are stored as one string joined by "||"; blank pieces are dropped.
        return raw.split("||").filter { it.isNotBlank() }
    }

    private fun writeOcrLog(message: String) {
        try {
            val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())
            val line = "$ts - $message\n"
            // MODE_APPEND keeps earlier entries; write errors go to Logcat instead of propagating.
            openFileOutput("last_ocr_log.txt", android.content.Context.MODE_APPEND).use { it.write(line.toByteArray()); it.flush() }
        } catch (e: Exception) {
            android.util.Log.e("OCR", "writeOcrLog error: ${e.message}")
        }
    }

    private fun localExtractFieldsPositive(d: Double): Boolean {
        return d > 0.0
    }

    fun testFallbackUrl(url: String) {
        // Perform a lightweight health check on the endpoint and log result
        if (url.isBlank()) {
            writeOcrLog("Test fallback: no URL provided")
            return
        }
        // "base/ocr" becomes "base/health", "base/" becomes "base/health", anything else gets
        // "/health" appended.
        val healthUrl = if (url.endsWith("/ocr")) {
            url.replace(Regex("/ocr$"), "/health")
        } else if (url.endsWith("/")) "${url}health" else "$url/health"

        val req = Request.Builder().url(healthUrl).get().build()
        // Callbacks run on an OkHttp background thread and only write to the log file.
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                writeOcrLog("Fallback health failure: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string() ?: ""
                writeOcrLog("Fallback health HTTP ${response.code}: $body")
            }
        })
    }

    private fun onStartupPermissionsResult(result: Map<*, *>) {}
}
