package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Which section a capture fills and how section texts are kept, split and composed (PDF text is exact). */
@RunWith(RobolectricTestRunner::class)
class OcrSectionRulesTest {
    @get:Rule val rule = createAndroidComposeRule<OcrActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun store(vararg s: Pair<String, String>) =
        prefs().edit().putString("a4_sections_text", JSONObject(mapOf(*s)).toString()).commit()

    private fun sections() = JSONObject(prefs().getString("a4_sections_text", "{}")!!)

    /** Chip [section], "PDF", and the picker answers with a PDF of [lines]. */
    private fun pdfInto(section: String, vararg lines: String) {
        click(section)
        click("PDF")
        val shadow = shadowOf(rule.activity)
        var req: Intent
        do req = shadow.nextStartedActivityForResult.intent while (req.action != Intent.ACTION_GET_CONTENT)
        val pdf = makePdf(File(appContext().cacheDir, "in.pdf"), lines.toList())
        shadow.receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
    }

    @Test
    fun captureGoesToTheRequestedSectionUnlessItIsFilled() {
        fun target(chip: String): String {
            click(chip)
            click("PDF")
            return prefs().getString("pending_capture_section", "")!!
        }
        assertEquals("cuerpo", target("cuerpo"))
        store("general" to "G")
        // A filled "general" moves on to the first empty section in A4 order.
        assertEquals("encabezado", target("general"))
        store("general" to "G", "encabezado" to "E")
        assertEquals("cuerpo", target("encabezado"))
        // Nothing empty: the requested section is overwritten.
        store("general" to "G", "encabezado" to "E", "cuerpo" to "C", "pie" to "P")
        assertEquals("pie", target("pie"))
        assertEquals("pie", prefs().getString("a4_next_section", null))
    }

    @Test
    fun sectionTextIsKeptOrReplacedByItsScore() {
        store("general" to "G", "encabezado" to "E", "cuerpo" to "C")
        fun pie() = sections().getString("pie").trim()
        // An empty section takes any text, however weak.
        pdfInto("pie", "GRACIAS POR SU COMPRA")
        assertEquals("GRACIAS POR SU COMPRA", pie())
        // Under pie's minimum score (90) a text does not replace a stored one.
        pdfInto("pie", "OTRA NOTA")
        assertEquals("GRACIAS POR SU COMPRA", pie())
        // A stronger text replaces it (score 118).
        pdfInto("pie", "OP. GRAVADA 100.00", "IGV 18.00", "IMPORTE TOTAL 118.00")
        assertTrue(pie(), pie().startsWith("OP. GRAVADA 100.00") && pie().endsWith("IMPORTE TOTAL 118.00"))
        // Above the minimum but weaker (score 106) and not 80 characters longer: kept out.
        pdfInto("pie", "SON: CIENTO DIECIOCHO Y 00/100 SOLES - TOTAL 118.00")
        assertTrue(pie(), pie().startsWith("OP. GRAVADA 100.00"))
    }

    @Test
    fun generalTextIsSplitIntoTheEmptySections() {
        // A single line stays in general: there is nothing to split.
        pdfInto("general", "IMPORTE TOTAL 25.00")
        assertEquals("IMPORTE TOTAL 25.00", sections().getString("general").trim())
        store("encabezado" to "ENCABEZADO PROPIO")
        pdfInto(
            "general",
            "COMERCIAL ANDINA S.A.C. RUC 20123456789", "FACTURA ELECTRONICA F001-00012345",
            "CLIENTE: DISTRIBUIDORA DEL PACIFICO S.A.", "CANTIDAD DESCRIPCION VALOR UNITARIO",
            "2 ARROZ COSTENO 5KG 60.00", "1 ACEITE PRIMOR 1L 40.00", "TOTAL OP GRAVADA 100.00",
            "SERVICIO PLAN CORPORATIVO 10.00", "IGV 18% 18.00", "IMPORTE TOTAL 118.00"
        )
        val s = sections()
        assertTrue(s.getString("general").contains("SERVICIO PLAN"))
        // A section captured on its own is not replaced by an inferred one.
        assertEquals("ENCABEZADO PROPIO", s.getString("encabezado"))
        // Body from the item header to the first total; the item line among the totals moves to it.
        assertEquals(
            "CANTIDAD DESCRIPCION VALOR UNITARIO\n2 ARROZ COSTENO 5KG 60.00\n" +
                "1 ACEITE PRIMOR 1L 40.00\nSERVICIO PLAN CORPORATIVO 10.00",
            s.getString("cuerpo")
        )
        assertEquals("TOTAL OP GRAVADA 100.00\nIGV 18% 18.00\nIMPORTE TOTAL 118.00", s.getString("pie"))
    }

    @Test
    fun composingFromAGeneralFacturaInfersOnlyLongEnoughSections() {
        store("general" to FACTURA_LINES.joinToString("\n"))
        click("Componer A4")
        val result = JSONObject(prefs().getString("last_ocr_result", "")!!)
        // The footer (IGV, IMPORTE TOTAL) is under 80 characters, so no "pie" is inferred.
        assertEquals("[\"general\",\"encabezado\",\"cuerpo\"]", result.getJSONArray("captured_sections").toString())
        val text = prefs().getString("last_ocr_text", "")!!
        assertTrue(text.contains("[ENCABEZADO]\n" + FACTURA_LINES.take(6).joinToString("\n") + "\n\n[CUERPO]\n"))
        assertTrue(text.endsWith("[CUERPO]\n" + FACTURA_LINES.subList(6, 10).joinToString("\n")))
        assertEquals("20123456789", result.getString("ruc"))
    }
}
