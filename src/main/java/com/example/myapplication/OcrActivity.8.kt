package com.example.myapplication

import androidx.activity.ComponentActivity
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class OcrActivity : ComponentActivity() {

    companion object {
        fun cleanLine(line: String): CharSequence {
            return Regex("").replace(line, " ").trim()
        }
        private fun addSection(array: JSONArray, clase: String, campo: String, value: String?) {
            if (!value.isNullOrBlank()) {
                val item = JSONObject().apply {
                    put("clase", clase)
                    put("campo", campo)
                    put("dato", value)
                }
                array.put(item)
            }
        }
        // Finds a line matching one of the labels and returns the value after ':' on that line,
        // or else the following line when it passes the filters below.
        private fun findLabelValue(
            lines: List<String>,
            activity: OcrActivity,
            source: List<String> = lines,
            vararg labels: String
        ): String? {

            labels.forEach { label ->

                val normalizedLabel = activity.simplifyForMatch(label)
                source.forEachIndexed { index, line ->
                    val normalizedLine = activity.simplifyForMatch(line)
                    if (normalizedLine == normalizedLabel || normalizedLine.startsWith("$normalizedLabel ")) {
                        val direct = line.substringAfter(":", "").trim(*charArrayOf())

                        if (direct.isNotBlank() && direct.length > 1) return direct

                        val next = source.getOrNull(index + 1)?.trim()

                        if (
                            !next.isNullOrBlank() &&
                            !next.contains(":") &&
                            next.length > 2
                        ) {
                            val normalizedNext = activity.simplifyForMatch(next)
                            if (listOf(
                                    "ITEM",
                                    "CANTIDAD",
                                    "DESCRIPCION",
                                    ""
                                ).any { normalizedNext.contains(it) }
                            ) {
                                return@forEachIndexed
                            }
                            if (listOf(
                                    "",
                                    "FECHA",
                                    "EMISION",
                                    "VENCIMIENTO",
                                    "FACTURA",
                                    "BOLETA",
                                    "",
                                    ""
                                ).none { normalizedNext.startsWith(it) }
                            ) {
                                return next
                            }
                        }
                    }
                }
            }
            return null
        }

        fun parseMoneyMatch(activity: OcrActivity, candidate: MatchResult): Double? {
            return activity.normalizeMoney(candidate.value)?.toDoubleOrNull()
        }
    }
    private fun simplifyForMatch(text: String): String {
        return text.uppercase(Locale.getDefault())
            .replace('\u00C1', 'A')
            .replace('\u00C9', 'E')
            .replace('\u00CD', 'I')
            .replace('\u00D3', 'O')
            .replace('\u00DA', 'U')
            .replace('\u00DC', 'U')

            .replace("", "")
            .replace("/", " ")
            .replace(":", " ")
            .replace("-", " ")
            .replace("_", " ")
            .replace(".", "")
            .replace("", "")

            .replace(Regex(""), " ")
            .trim()
    }
    private fun looksLikeCompanyName(value: String): Boolean {

        val normalized = simplifyForMatch(value)

        return normalized.contains("") ||
                normalized.contains("") ||
                normalized.contains("") ||
                normalized.contains("") ||
                normalized.contains(" SOCIEDAD") ||
                normalized.contains(" EMPRESA") ||
                normalized.contains("") ||
                normalized.contains(" COMPANIA")
    }
    private fun extractTaggedSections(rawText: String): Map<String, List<String>> {

        val sections = LinkedHashMap<String, MutableList<String>>()

        var current: String? = null

        rawText.split(*charArrayOf()).forEach { originalLine ->

            val line = originalLine.trim()

            if (line.isBlank()) return@forEach

            val tagMatch =
                Regex(
                    """^\[(GENERAL|ENCABEZADO|CUERPO|PIE)]$""",
                    RegexOption.IGNORE_CASE
                ).find(line)

            if (tagMatch != null) {

                current = when (tagMatch.groupValues[1].uppercase(Locale.getDefault())) {

                    "GENERAL" -> "general"

                    "ENCABEZADO" ->
                        "encabezado"

                    "CUERPO" ->
                        "cuerpo"

                    "" ->
                        ""

                    else -> null
                }

                current?.let { key ->
                    sections.getOrPut(key) { mutableListOf() }
                }

                return@forEach
            }

            current?.let { key ->
                sections.getOrPut(key) { mutableListOf() }.add(line)
            }
        }

        return sections
    }

    private fun extractObservation(lines: List<String>): String? {
        val labels = listOf(
            "OBSERVACION",
            ""
        )
        for (index in lines.indices) {
            val line = lines[index]
            val normalized = simplifyForMatch(line)
            if (labels.any { normalized.contains(simplifyForMatch(it)) }) {
                val inline = line.substringAfter(":", "").trim()
                if (inline.isNotBlank() && inline.length > 3) {
                    return inline
                }
                val block = mutableListOf<String>()
                for (cursor in index + 1 until min(lines.size, index + 3)) {
                    val candidate = lines[cursor].trim()
                    if (candidate.isBlank() || listOf("TOTAL", "", "", "MONTO", "FECHA", "COTIZACION", "FACTURA", "REPRESENTACION").any { simplifyForMatch(candidate).contains(it) }) {
                        break
                    }
                    block += candidate
                }
                if (block.isNotEmpty()) {
                    return block.firstOrNull { simplifyForMatch(it).contains("MANTENIMIENTO") && simplifyForMatch(it).contains("PERIODO") }
                        ?.takeIf { it.isNotBlank() }
                        ?.take(180)
                        ?: block.joinToString(" ").trim().take(180)
                }
            }
        }
        val inlinePeriod = lines.firstOrNull {
            val normalized = simplifyForMatch(it)
            normalized.contains("MANTENIMIENTO") && normalized.contains("PERIODO")
        }
        if (!inlinePeriod.isNullOrBlank()) {
            return inlinePeriod.take(180)
        }
        return null
    }
    private fun extractIndexedItemCount(lines: List<String>): Int {
        if (lines.isEmpty()) return 0
        val standaloneNumbers = lines.mapNotNull { line ->
            val trimmed = line.trim()
            if (Regex("").matches(trimmed)) trimmed.toIntOrNull() else null
        }
        val plausibleSequence = standaloneNumbers.filter { it in 1..20 }
        if (plausibleSequence.isEmpty()) return 0
        val maxNumber = plausibleSequence.maxOrNull() ?: return 0
        val containsStart = plausibleSequence.contains(1)
        return if (containsStart && maxNumber in 1..10) maxNumber else 0
    }
    private fun extractProvider(lines: List<String>): String? {
        val regex = Regex("")
        val badWords = listOf("CONSULTE DOCUMENTO", "FACTURA ELECTRONICA", "BOLETA", "", "EMAIL", "TELEFON")
        val emitterIndex = lines.indexOfFirst { simplifyForMatch(it).contains("FACTURA ELECTRONICA") }
        if (emitterIndex >= 0) {
            val start = max(0, emitterIndex - 6)
            val end = min(lines.lastIndex, emitterIndex + 2)
            for (index in start..end) {
                val raw = lines[index].trim()
                val normalized = simplifyForMatch(raw)
                if (regex.containsMatchIn(raw) && badWords.none { normalized.contains(it) }) {
                    return raw
                }
            }
        }
        return lines.firstOrNull { raw ->
            val normalized = simplifyForMatch(raw)
            regex.containsMatchIn(raw) && badWords.none { normalized.contains(it) }
        }
    }
    private fun extractIntegerByLabel(lines: List<String>, labels: List<String>): String? {
        for (index in lines.indices) {
            val normalized = simplifyForMatch(lines[index])
            if (labels.any { normalized.contains(simplifyForMatch(it)) }) {
                Regex("").find(lines[index])?.value?.let { if (it.isNotBlank()) return it }
                for (offset in 1..3) {
                    val next = lines.getOrNull(index + offset) ?: continue
                    val value = Regex("").find(next)?.value.orEmpty()
                    if (value.isNotBlank()) return value
                }
            }
        }
        return null
    }
    private fun extractDateByLabel(lines: List<String>, labels: List<String>): String? {
        val regex = Regex("")
        for (index in lines.indices) {
            val normalized = simplifyForMatch(lines[index])
            if (labels.any { normalized.contains(simplifyForMatch(it)) }) {
                regex.find(lines[index])?.groupValues?.get(1)?.let {
                    if (it.isNotBlank()) return it.replace('.', '/').replace('-', '/')
                }
                for (offset in 1..3) {
                    val inline = lines.getOrNull(index + offset) ?: continue
                    regex.find(inline)?.groupValues?.get(1)?.let {
                        if (it.isNotBlank()) return it.replace('.', '/').replace('-', '/')
                    }
                }
            }
        }
        return null
    }
    private fun extractPercentByLabel(lines: List<String>, labels: List<String>): String? {
        val regex = Regex("")
        for (index in lines.indices) {
            val normalized = simplifyForMatch(lines[index])
            if (labels.any { normalized.contains(simplifyForMatch(it)) }) {
                regex.find(lines[index])?.groupValues?.get(1)?.let {
                    if (it.isNotBlank()) return it.replace(',', '.')
                }
                for (offset in 1..3) {
                    val next = lines.getOrNull(index + offset) ?: continue
                    regex.find(next)?.groupValues?.get(1)?.let {
                        if (it.isNotBlank()) return it.replace(',', '.')
                    }
                    Regex("").find(next)?.value?.let {
                        if (it.isNotBlank() && it != "00" && it != "0") return it.replace(',', '.')
                    }
                }
            }
        }
        return null
    }

}
