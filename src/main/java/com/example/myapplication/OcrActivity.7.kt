package com.example.myapplication

import androidx.activity.ComponentActivity
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class OcrActivity : ComponentActivity() {
    // Turns raw OCR text into a JSON document of invoice fields, line items and sections.
    private fun localExtractFields(text: String): JSONObject {
        val json = JSONObject()
        val normalized = text
            .replace("\r", "\n")
            .replace("", "", ignoreCase = true)
            .replace("", "", ignoreCase = true)
            .replace("ELECTRONCA", "ELECTRONICA", ignoreCase = true)
            .replace("", " ")
            .replace("\t", " ")
            .split("\n")
            .joinToString("\n") { cleanOcrLine(it) }
            .replace(Regex(""), "\n")
        json.put("text", normalized)
        val lines = normalized.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        val taggedSections = extractTaggedSections(normalized)
        val generalLines = taggedSections["general"].orEmpty()
        val headerLines = taggedSections["encabezado"].orEmpty()
        val bodyLines = taggedSections["cuerpo"].orEmpty()
        val amountLines = taggedSections[""].orEmpty()
        val headerSource = if (headerLines.isNotEmpty() && generalLines.isNotEmpty()) {
            headerLines + generalLines
        } else if (headerLines.isNotEmpty()) {
            headerLines
        } else if (generalLines.isNotEmpty()) {
            generalLines
        } else {
            lines
        }
        val bodySource = when {
            bodyLines.isNotEmpty() && scoreOcrText(bodyLines.joinToString("\n")) >= 90 -> bodyLines
            generalLines.isNotEmpty() -> generalLines
            else -> lines
        }
        val amountsSource = when {
            amountLines.isNotEmpty() && scoreOcrText(amountLines.joinToString("\n")) >= 90 -> amountLines
            generalLines.isNotEmpty() -> generalLines
            else -> lines
        }
        val cuotasSource = amountLines.ifEmpty { amountsSource }
        val sections = JSONArray()

        val codigoCliente = findLabelValue(lines, this, headerSource, "Código Cliente", "Codigo Cliente")
        val cliente = findLabelValue(lines, this, headerSource, "Cliente")?.takeIf { !looksLikeCompanyName(it) }
        val direccion = findLabelValue(lines, this, headerSource, "Dirección", "Direccion")
        val ordenCompra = findLabelValue(lines, this, bodySource, "Orden Compra", "Orden de Compra")
        val motivo = findLabelValue(lines, this, headerSource + bodySource, "Motivo")?.takeIf { !looksLikeCompanyName(it) }
        json.put("codigo_cliente", codigoCliente ?: JSONObject.NULL)
        json.put("cliente", cliente ?: JSONObject.NULL)
        json.put("direccion", direccion ?: JSONObject.NULL)
        json.put("orden_compra", ordenCompra ?: JSONObject.NULL)
        json.put("motivo", motivo ?: JSONObject.NULL)
        addSection(sections, "Cliente", "Codigo Cliente", codigoCliente)
        addSection(sections, "Cliente", "Cliente", cliente)
        addSection(sections, "Cliente", "Direccion", direccion)
        addSection(sections, "Cliente", "Orden de Compra", ordenCompra)
        addSection(sections, "Cliente", "Motivo", motivo)

        val proveedor = findLabelValue(
            lines,
            this,
            headerSource,
            "Proveedor",
            "Razon Social",
            "Razón Social",
            "Emitido por"
        ) ?: extractProvider(headerSource.ifEmpty { lines })
        json.put("proveedor", proveedor ?: JSONObject.NULL)
        addSection(sections, "Emisor", "Proveedor", proveedor)

        val ruc = extractRuc(headerSource.ifEmpty { lines }, proveedor)
        json.put("", ruc ?: JSONObject.NULL)
        addSection(sections, "Emisor", "", ruc)

        val fecha = extractDate((headerSource + amountsSource).joinToString("\n").ifBlank { normalized })
        json.put("fecha", fecha ?: JSONObject.NULL)
        addSection(sections, "Documento", "Fecha", fecha)

        val numeroComprobante = Regex("")
            .find((headerSource + amountsSource).joinToString("\n"))
            ?.groupValues
            ?.get(1)
            ?: Regex("")
                .find((headerSource + amountsSource).joinToString("\n"))
                ?.groupValues
                ?.get(1)
        json.put("numero_comprobante", numeroComprobante ?: JSONObject.NULL)
        addSection(sections, "Documento", "Numero comprobante", numeroComprobante)

        val currencyText = (headerSource + amountsSource).joinToString(" ")
        val moneda = when {
            currencyText.contains("DOLAR", ignoreCase = true) || currencyText.contains("DÓLARES", ignoreCase = true) -> ""
            currencyText.contains("", ignoreCase = true) || currencyText.contains("SOLES", ignoreCase = true) -> ""
            else -> JSONObject.NULL
        }
        json.put("moneda", moneda)
        addSection(sections, "Importes", "Moneda", moneda.takeIf { it != JSONObject.NULL }?.toString())

        val bodyJoined = bodySource.joinToString("\n")
        val firstItemHeader = bodySource.indexOfFirst {
            it.contains("Item", ignoreCase = true) || it.contains("Descripción", ignoreCase = true) || it.contains("Descripcion", ignoreCase = true)
        }
        val totalsLabels = listOf(
            "Total Op.",
            "",
            "",
            "",
            "Importe Total",
            "Total a Pagar",
            "Percepción",
            "Percepcion",
            "% Detracción",
            "Monto detracción"
        )
        var totalsHeader = amountsSource.indexOfFirst { line -> totalsLabels.any { line.contains(it, ignoreCase = true) } }
        val totalsAfterItems = if (firstItemHeader >= 0 && totalsHeader > firstItemHeader) totalsHeader else -1
        val observationHeader = if (firstItemHeader >= 0) {
            bodySource.indexOfFirst {
                it.contains("Observación", ignoreCase = true) || it.contains("Observacion", ignoreCase = true) || it.contains("Nro. Cuota", ignoreCase = true) || it.contains("Fecha Pago", ignoreCase = true)
            }
        } else {
            -1
        }
        // Item rows end at the nearest totals or observation line after the item header.
        val itemsEnd = listOf(totalsAfterItems, observationHeader).filter { it > firstItemHeader }.minOrNull() ?: -1
        val bodyStart = if (firstItemHeader >= 0) firstItemHeader else 0
        val bodyEnd = if (itemsEnd > bodyStart) itemsEnd else bodySource.lastIndex
        if (totalsHeader < 0) {
            totalsHeader = if (itemsEnd > 0) itemsEnd else (amountsSource.size * 2 / 3).coerceAtMost(amountsSource.lastIndex)
        }
        val repeatedMoneySignals = collectRepeatedMoneySignals(bodySource, bodyStart, bodyEnd)
        val totalTaxBlockAmounts = extractTaxBlockAmounts(amountsSource, totalsHeader, amountsSource.lastIndex, repeatedMoneySignals)

        val subtotal = findMoneyByLabelAcrossSources(listOf("Subtotal", "Sub Total", "Valor Venta"), amountsSource, generalLines, lines)
        val discountGlobal = findMoneyByLabelAcrossSources(listOf("Total Descuento", "DSCTO GLOBAL"), amountsSource, generalLines, lines)
        val totalAGlobal = findMoneyByLabelAcrossSources(listOf("", "", ""), amountsSource, generalLines, lines)
        val totalBGlobal = findMoneyByLabelAcrossSources(listOf("", ""), amountsSource, generalLines, lines)
        var importeTotal = findMoneyByLabelAcrossSources(listOf("Importe Total", "ImporteTotal"), amountsSource, generalLines, lines)
        var totalPagar = findMoneyByLabelAcrossSources(listOf("Total a Pagar", "Total Pagar", "TotalAPagar"), amountsSource, generalLines, lines)
        val percepcion = findMoneyByLabelAcrossSources(listOf("Percepcion", "Percepción", "Percep."), amountsSource, generalLines, lines)
        val opGravada = findMoneyByLabelAcrossSources(listOf("Total Op. Gratuita", "Op Gratuita", "Operacion Gratuita"), amountsSource, generalLines, lines)
        val opExonerada = findMoneyByLabelAcrossSources(listOf("Total Op. Exonerada", "Op Exonerada", "Operacion Exonerada"), amountsSource, generalLines, lines)
        val opInafecta = findMoneyByLabelAcrossSources(listOf("Total Op. Inafecta", "Op Inafecta", "Operacion Inafecta"), amountsSource, generalLines, lines)
        val opImponible = findMoneyByLabelAcrossSources(
            listOf(
                "Total Op. Gravado",
                "Total Op.Gravado",
                "Op Gravado",
                "Operacion Gravada",
                "Op. Gravada",
                "Op. Gravado"
            ),
            amountsSource,
            generalLines,
            lines
        )
        val vUnit = findMoneyByLabel(bodySource, listOf("V. Unit", "V.Unit", "Valor Unitario"), bodyStart, bodyEnd)
        val descuentoUnitario = findMoneyByLabel(bodySource, listOf("Descuento", "DSCTO", "DESC."), bodyStart, bodyEnd)
        val totalUnitario = findMoneyByLabel(bodySource, listOf("Total"), bodyStart, bodyEnd)

        totalTaxBlockAmounts["importe_total"]?.let { importeTotal = it }
        totalTaxBlockAmounts["total_pagar"]?.let { totalPagar = it }
        val total = importeTotal ?: totalPagar ?: findMoneyByLabel(amountsSource, listOf("Total"), totalsHeader, amountsSource.lastIndex)
        json.put("total", total ?: JSONObject.NULL)
        json.put("subtotal", subtotal ?: JSONObject.NULL)
        json.put("descuento", totalTaxBlockAmounts["descuento"] ?: discountGlobal ?: JSONObject.NULL)
        json.put("", totalTaxBlockAmounts[""] ?: totalAGlobal ?: JSONObject.NULL)
        json.put("", totalTaxBlockAmounts[""] ?: totalBGlobal ?: JSONObject.NULL)
        json.put("importe_total", importeTotal ?: JSONObject.NULL)
        json.put("total_pagar", totalPagar ?: JSONObject.NULL)
        json.put("percepcion", totalTaxBlockAmounts["percepcion"] ?: percepcion ?: JSONObject.NULL)
        json.put("op_gratuita", totalTaxBlockAmounts["op_gratuita"] ?: opGravada ?: JSONObject.NULL)
        json.put("op_exonerada", totalTaxBlockAmounts["op_exonerada"] ?: opExonerada ?: JSONObject.NULL)
        json.put("op_inafecta", totalTaxBlockAmounts["op_inafecta"] ?: opInafecta ?: JSONObject.NULL)
        json.put("op_gravada", totalTaxBlockAmounts["op_gravada"] ?: opImponible ?: JSONObject.NULL)
        json.put("valor_unitario", vUnit ?: JSONObject.NULL)
        json.put("descuento_unitario", descuentoUnitario ?: JSONObject.NULL)
        json.put("total_unitario", totalUnitario ?: JSONObject.NULL)
        val visibleBodyAmounts = Regex("")
            .findAll(bodySource.joinToString(" "))
            .mapNotNull { parseAmountMatch(this, it) }
            .filter { isValidAmount(it) }
            .toList()
        val visibleTaxableAmount = visibleBodyAmounts.takeLast(2).sum().takeIf { it > 0.0 }
        if (
            (json.optString("op_gravada", "").toDoubleOrNull() ?: 0.0) <= 0.0 &&
            visibleTaxableAmount != null
        ) {
            json.put("op_gravada", "".format(Locale.US, visibleTaxableAmount))
        }
        val taxableAmount = json.optString("op_gravada", "").toDoubleOrNull() ?: 0.0
        val addedAmount = json.optString("", "").toDoubleOrNull() ?: 0.0
        val importeTotalAmount = json.optString("importe_total", "").toDoubleOrNull() ?: 0.0
        if (importeTotalAmount <= 0.0 && taxableAmount > 0.0) {
            val inferredTotal = taxableAmount + if (addedAmount > 0.0) addedAmount else 0.0
            json.put("importe_total", "".format(Locale.US, inferredTotal))
            if ((json.optString("total", "").toDoubleOrNull() ?: 0.0) <= 0.0) {
                json.put("total", "".format(Locale.US, inferredTotal))
            }
        }
        addSection(sections, "Importes", "Subtotal", json.optString("subtotal", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Descuento", json.optString("descuento", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "", json.optString("", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "", json.optString("", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Importe total", json.optString("importe_total", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total a pagar", json.optString("total_pagar", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Percepcion", json.optString("percepcion", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total op. gratuita", json.optString("op_gratuita", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total op. exonerada", json.optString("op_exonerada", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total op. inafecta", json.optString("op_inafecta", "").takeIf { it.isNotBlank() })
        addSection(sections, "Importes", "Total op. gravada", json.optString("op_gravada", "").takeIf { it.isNotBlank() })
        addSection(sections, "Detalle", "Valor unitario", vUnit)
        addSection(sections, "Detalle", "Descuento unitario", descuentoUnitario)
        addSection(sections, "Detalle", "Total unitario", totalUnitario)
        addSection(sections, "Importes", "Total", json.optString("total", "").takeIf { it.isNotBlank() })

        val nroCuota = extractIntegerByLabel(cuotasSource, listOf("Nro. Cuota", "Nro Cuota", "Numero Cuota", "N° Cuota"))
            ?: findLabelValue(lines, this, cuotasSource, "Nro. Cuota", "Nro Cuota", "Numero Cuota", "N° Cuota")
            ?: Regex("").find(normalized)?.groupValues?.get(1)
        val montoCuota = extractMontoCuota(cuotasSource)
        val observacion = extractObservation(bodySource + cuotasSource)
        val fechaPago = extractDateByLabel(cuotasSource, listOf("Fecha Pago", "Fecha Vencimiento"))
        val porcentajeDetraccion = extractPercentByLabel(cuotasSource, listOf("% Detraccion", "% Detracción", "Porcentaje"))
        val montoDetraccion = extractMontoDetraccion(cuotasSource, 0)
        json.put("nro_cuota", nroCuota ?: JSONObject.NULL)
        json.put("monto_cuota", montoCuota ?: JSONObject.NULL)
        json.put("observacion", observacion ?: JSONObject.NULL)
        json.put("fecha_pago", fechaPago ?: JSONObject.NULL)
        json.put("porcentaje_detraccion", porcentajeDetraccion ?: JSONObject.NULL)
        json.put("monto_detraccion", montoDetraccion ?: JSONObject.NULL)
        addSection(sections, "Cuotas", "Nro cuota", nroCuota)
        addSection(sections, "Cuotas", "Monto cuota", montoCuota)
        addSection(sections, "Cuotas", "Observacion", observacion)
        addSection(sections, "Cuotas", "Fecha pago", fechaPago)
        addSection(sections, "Cuotas", "% detraccion", porcentajeDetraccion)
        addSection(sections, "Cuotas", "Monto detraccion", montoDetraccion)
        val amountWords = extractAmountInWords(cuotasSource.ifEmpty { lines })
        json.put("amount_in_words", amountWords ?: JSONObject.NULL)
        addSection(sections, "Importes", "Monto en letras", amountWords)

        val headerUnit = Regex("(?i)(V\\.?\\s*Unit(?:\\.|ario)?|Valor Unitario|V\\. Unit\\.|V\\. Unit)").find(bodyJoined)?.value
        json.put("v_unit_label", headerUnit ?: JSONObject.NULL)

        val items = JSONArray()
        val itemRegex = Regex("")
        val sourceSlice = if (firstItemHeader >= 0) {
            bodySource.subList(firstItemHeader + 1, if (itemsEnd > firstItemHeader) itemsEnd else bodySource.size)
        } else {
            bodySource
        }
        var pendingDescription: String? = null
        sourceSlice.forEach { row ->
            val amounts = itemRegex.findAll(row).toList()
            if (amounts.isEmpty() || row.contains("TOTAL", ignoreCase = true) || row.contains("", ignoreCase = true)) {
                if (!row.contains("", ignoreCase = true) && !row.contains("TOTAL", ignoreCase = true) && row.length > 8) {
                    pendingDescription = if (pendingDescription.isNullOrBlank()) row else "$pendingDescription $row"
                }
                return@forEach
            }
            val desc = listOfNotNull(
                pendingDescription,
                row.replace(itemRegex, "").trim(*charArrayOf())
            ).joinToString(" ").trim()
            val item = JSONObject().apply {
                put("description", desc.ifBlank { JSONObject.NULL })
                put("line_total", normalizeMoney(amounts.last().value) ?: JSONObject.NULL)
                val qtyMatch = Regex("", RegexOption.IGNORE_CASE).find(row)
                if (qtyMatch != null) {
                    put("quantity", qtyMatch.groupValues[1].replace(',', '.'))
                    put("unidad", qtyMatch.groupValues.getOrNull(2)?.takeIf { it.isNotBlank() }?.uppercase(Locale.getDefault()) ?: JSONObject.NULL)
                } else {
                    put("quantity", JSONObject.NULL)
                    put("unidad", JSONObject.NULL)
                }
            }
            items.put(item)
            pendingDescription = null
        }
        if (items.length() == 0) {
            val serviceLines = sourceSlice.filter { line ->
                val ls = simplifyForMatch(line)
                ls.contains("SERVICIO PLAN CORPORATIVO") || ls.contains("TRANSMISION DE DATOS")
            }
            val numericCandidates = sourceSlice
                .mapNotNull { line ->
                    line.trim().takeIf { it.matches(Regex("")) }?.toIntOrNull()?.takeIf { it in 1..300 }?.toString()
                }
                .distinct()
            val fallbackCount = maxOf(serviceLines.size, numericCandidates.size).coerceAtMost(5)
            repeat(fallbackCount) { index ->
                items.put(
                    JSONObject().apply {
                        put("description", serviceLines.getOrNull(index) ?: JSONObject.NULL)
                        put("quantity", numericCandidates.getOrNull(index) ?: JSONObject.NULL)
                        put("unidad", JSONObject.NULL)
                        put("line_total", JSONObject.NULL)
                    }
                )
            }
        }
        val indexedItemsCount = extractIndexedItemCount(bodySource)
        if (indexedItemsCount > 0 && items.length() > indexedItemsCount) {
            while (items.length() > indexedItemsCount) {
                items.remove(items.length() - 1)
            }
        }
        json.put("items", items)
        if (items.length() > 0) {
            addSection(sections, "Detalle", "Items detectados", items.length().toString())
        }
        json.put("secciones", sections)
        json.put("schema_version", 2)
        json.put("", true)
        return json
    }
}
