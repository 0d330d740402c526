package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.stubs.StubServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The parser: a captured text goes to the parser stand-in (reached through the PDF capture). The app's
 * parser URL is fixed and the stand-in always answers it with HTTP 200 and ok:true (ok:false only
 * for a blank texto, which the app never sends), so the HTTP error, ok:false, bad JSON and no-data
 * branches cannot be reached without changing the app.
 */
@RunWith(RobolectricTestRunner::class)
class ParserReplyTest {
    @get:Rule val rule = createAndroidComposeRule<OcrActivity>()

    @Before fun server() = StubServer.start()

    private fun vouchers() = JSONArray(prefs().getString("voucher_list", "[]"))

    /** "encabezado" chip, "PDF", a PDF of [lines] picked; returns once the parser's reply is stored. */
    private fun capture(lines: List<String>): String {
        rule.onNodeWithText("encabezado").performScrollTo().performClick()
        rule.onNodeWithText("PDF").performScrollTo().performClick()
        val id = vouchers().getJSONObject(0).getString("id")
        val shadow = shadowOf(rule.activity)
        var req: Intent
        do req = shadow.nextStartedActivityForResult.intent while (req.action != Intent.ACTION_GET_CONTENT)
        val pdf = makePdf(File(appContext().cacheDir, "in.pdf"), lines)
        shadow.receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        waitUntil { prefs().getBoolean("pending_items_flag", false) }
        waitUntil { true } // runs the toast posted just before the flag
        return id
    }

    private fun result() = JSONObject(prefs().getString("last_ocr_result", "")!!)

    @Test
    fun parserReplyIsStoredAsTheStructuredResult() {
        val id = capture(FACTURA_LINES + listOf("Dirección: Av. Perú 123 - AREOUIPA", "Descuento O.OO"))
        // Sent and stored cleaned: one upper-case line, accents dropped, OCR slips mended.
        assertEquals(
            FACTURA_LINES.joinToString(" ") + " DIRECCION: AV. PERU 123 - AREQUIPA DESCUENTO 0.00",
            prefs().getString("last_ocr_text", null)
        )
        val r = result()
        assertEquals(3, r.getInt("schema_version"))
        assertEquals(
            "20123456789|20987654321|15/03/2024|118.00|100.00|18.00|FACTURA|F001-00012345|COMERCIAL ANDINA S.A.C.",
            listOf("ruc", "ruc_cliente", "fecha", "total", "subtotal", "igv", "tipo", "numero", "proveedor")
                .joinToString("|") { r.getString(it) }
        )
        val secciones = r.getJSONArray("secciones").let { a ->
            (0 until a.length()).map { a.getJSONObject(it).run { getString("clase") + ">" + getString("campo") + "=" + getString("dato") } }
        }
        assertEquals("Documento>Tipo=FACTURA", secciones.first())
        assertTrue(secciones.toString(), "Emisor>RUC=20123456789" in secciones && "Importes>Total=118.00" in secciones)
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast, toast.contains("• RUC: 20123456789") && toast.contains("• Total: 118.00"))
        assertEquals("[\"2 ARROZ COSTENO 5KG 60.00\",\"1 ACEITE PRIMOR 1L 40.00\"]", prefs().getString("pending_items_json", null))
        assertEquals("ARROZ COSTENO 5KG, ACEITE PRIMOR 1L", prefs().getString("pending_descripcion_hint", null))
        assertTrue(prefs().getString("ocr_history", "")!!.startsWith("PARSER:ENCABEZADO | RUC:20123456789 Fecha:15/03/2024 Total:118.00 | "))
        // One capture, one voucher: the placeholder itself turns ready with the parser's result.
        assertEquals(1, vouchers().length())
        val v = vouchers().getJSONObject(0)
        assertEquals(id, v.getString("id"))
        assertEquals("ready", v.getString("status"))
        assertEquals(3, JSONObject(v.getString("extractionJson")).getInt("schema_version"))
    }

    @Test
    fun replyWithoutRucOrTotalAsksForAnotherPhoto() {
        capture(listOf("Nota de entrega sin datos"))
        assertEquals("⚠️ No se pudo extraer datos. Intenta otra foto.", ShadowToast.getTextOfLatestToast())
        val r = result()
        assertEquals(3, r.getInt("schema_version"))
        assertEquals("", r.getString("ruc") + r.getString("total"))
        assertEquals("documento", r.getString("tipo"))
        assertEquals("", prefs().getString("pending_items_json", null))
        assertEquals("ready", vouchers().getJSONObject(0).getString("status"))
    }
}
