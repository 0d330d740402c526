package com.example.myapplication

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * OcrActivity's local extraction rules (localExtractFields and the helpers it calls), reached
 * through the A4 composition: sections stored in a4_sections_text, "Componer A4", then last_ocr_result.
 */
@RunWith(RobolectricTestRunner::class)
class LocalExtractionTest {
    @get:Rule val rule = createAndroidComposeRule<OcrActivity>()

    private fun extract(vararg sections: Pair<String, String>): JSONObject {
        prefs().edit().putString("a4_sections_text", JSONObject(mapOf(*sections)).toString()).commit()
        rule.onNodeWithText("Componer A4").performScrollTo().performClick()
        return JSONObject(prefs().getString("last_ocr_result", "")!!)
    }

    /** Lines of a section. */
    private fun l(vararg lines: String) = lines.joinToString("\n")

    /** The fields' values, JSON null as "null". */
    private fun JSONObject.f(vararg keys: String) = keys.map { optString(it) }

    private val body = l("CANTIDAD UNIDAD DESCRIPCION IMPORTE", "2 UND ARROZ COSTENO 5KG 60.00",
        "1 UND ACEITE PRIMOR 1L 40.00", "3 UND AZUCAR RUBIA 1KG 15.00")

    @Test
    fun facturaFieldsAndTextWithoutLabels() {
        val j = extract(
            "encabezado" to l("COMERCIAL ANDINA S.A.C.", "RUC 20123456789", "FACTURA ELECTRONICA F001-00012345",
                "Fecha de Emision: 15/03/2024", "Moneda: SOLES", "Cliente: Juan Perez Gomez", "RUC 20987654321"),
            "cuerpo" to body,
            "pie" to l("SON: CIENTO TREINTA Y CINCO CON 70/100 SOLES", "Total Op. Gravada: 115.00", "IGV 18%: 20.70",
                "Importe Total: 135.70"))
        assertEquals(listOf("20123456789", "15/03/2024", "F001-00012345", "COMERCIAL ANDINA S.A.C.", "Juan Perez Gomez",
            "PEN", "115.00", "20.70", "135.70", "135.70"),
            j.f("ruc", "fecha", "numero_comprobante", "proveedor", "cliente", "moneda", "op_gravada", "igv", "importe_total", "total"))
        // Every item row, though the pie's totals start on its second line; DESCRIPCION is no discount.
        val items = j.getJSONArray("items")
        assertEquals(listOf("60.00", "40.00", "15.00"), List(items.length()) { items.getJSONObject(it).getString("line_total") })
        assertEquals(listOf("2", "UND"), items.getJSONObject(0).f("quantity", "unidad"))
        assertEquals("null", j.optString("descuento_unitario"))
        // Amounts not found are left out of the secciones, not listed as "null".
        val datos = j.getJSONArray("secciones").let { a -> List(a.length()) { a.getJSONObject(it).getString("dato") } }
        assertFalse(datos.toString(), "null" in datos)

        // No labels: the one 11-digit number, the date, the company name, the lone amount as total.
        assertEquals(listOf("20123456789", "15/03/2024", "COMERCIAL ANDINA S.A.C.", "118.00"),
            extract("general" to l("COMERCIAL ANDINA S.A.C.", "20123456789", "15/03/2024", "ARROZ COSTENO 118.00"))
                .f("ruc", "fecha", "proveedor", "total"))
        val none = extract("general" to l("Gracias por su compra", "Vuelva pronto"))
        assertEquals(List(5) { "null" }, none.f("ruc", "fecha", "proveedor", "total", "moneda"))
        assertEquals(0, none.getJSONArray("items").length())
    }

    @Test
    fun moneySeparatorsAndOcrLetters() {
        val keys = arrayOf("op_gravada", "igv", "importe_total")
        // 1.234,56 and 1,234.56 styles; O and D read as 0.
        assertEquals(listOf("1050.00", "189.00", "1239.00"),
            extract("pie" to l("Total Op. Gravada: 1.O5D,OO", "IGV: 189,OO", "Importe Total: 1,239.00")).f(*keys))
        // Four integer digits without a thousands separator.
        assertEquals(listOf("1000.00", "180.00", "1180.00"),
            extract("pie" to l("Total Op. Gravada: 1000.00", "IGV: 180.00", "Importe Total: 1180.00")).f(*keys))
        // Both forms below their labels, and a four-digit item amount.
        val below = extract("cuerpo" to l("CANTIDAD DESCRIPCION IMPORTE", "1 LAPTOP HP 1000.00"),
            "pie" to l("Total Op. Gravada", "IGV", "Importe Total", "1,000.00", "180.00", "1180.00"))
        assertEquals(listOf("1000.00", "180.00", "1180.00"), below.f(*keys))
        assertEquals("1000.00", below.getJSONArray("items").getJSONObject(0).getString("line_total"))
    }

    @Test
    fun taxBlockPositionalChoiceAndCorrections() {
        // Labels in one column, amounts below them: the consistent alignment wins.
        assertEquals(listOf("100.00", "18.00", "118.00"), extract("pie" to
            l("Total Op. Gravada", "IGV", "Importe Total", "100.00", "18.00", "118.00")).f("op_gravada", "igv", "importe_total"))
        // Inafecta + IGV = total: it was gravada. A discount with no gravada base is dropped.
        assertEquals(listOf("100.00", "0.00", "0.00"), extract("pie" to
            l("Total Op. Inafecta: 100.00", "Descuento: 5.00", "IGV: 18.00", "Importe Total: 118.00"))
            .f("op_gravada", "op_inafecta", "descuento"))
        // A discount repeating an amount seen twice among the items is dropped.
        assertEquals("0.00", extract("cuerpo" to l("CANTIDAD DESCRIPCION IMPORTE", "1 ARROZ COSTENO 5KG 5.00",
            "1 AZUCAR RUBIA 1KG 5.00", "1 SAL MARINA 1KG 90.00"), "pie" to
            l("Total Op. Gravada: 100.00", "Descuento: 5.00", "IGV: 18.00", "Importe Total: 118.00")).optString("descuento"))
        // Percepción with total pagar equal to importe total reads as 0.
        assertEquals(listOf("0.00", "118.00"), extract("pie" to
            l("Importe Total: 118.00", "Percepcion: 2.36", "Total a Pagar: 118.00")).f("percepcion", "total_pagar"))
        // Total pagar far above importe total is cut to it.
        assertEquals("118.00", extract("pie" to l("Importe Total: 118.00", "Total a Pagar: 218.00")).optString("total_pagar"))
    }

    @Test
    fun supplierRucWinsOverClientRucByContext() {
        // The client's RUC comes first, by its "Señor(es)" label; the supplier's is by its name.
        assertEquals("20123456789", extract("encabezado" to l("Señor(es): DISTRIBUIDORA DEL PACIFICO", "RUC: 20987654321",
            "Direccion: Av. Lima 123", "Telefono: 555-1234", "COMERCIAL ANDINA S.A.C.", "RUC: 20123456789")).optString("ruc"))
    }
}
