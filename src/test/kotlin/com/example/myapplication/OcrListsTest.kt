/*
 * Drives the lists of OcrScreen through stored preferences and clicks: the voucher list with its
 * edit, remove and client lookup, the history, the OCR log and the fallback URL check. Each test
 * writes a preference with commit and then waits for the screen to show it. The voucher test also
 * reads the list back through OcrActivity.readVoucherList to check what edits and removals stored.
 * The last test calls the companion's voucher store functions directly on a list with bad entries
 * and on a list that cannot be parsed. StubServer is started before every test; the client lookup
 * and the health check depend on its replies.
 */
package com.example.myapplication

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.stubs.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OcrScreen's lists: vouchers, history, OCR log, fallback URL test. */
@RunWith(RobolectricTestRunner::class)
class OcrListsTest {
    @get:Rule val rule = createAndroidComposeRule<OcrActivity>()

    @Before fun server() = StubServer.start()

    /**
     * The index picks among several matches, such as one "Editar" button per voucher row, and the
     * list is scrolled so the node can be clicked.
     */
    private fun click(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performScrollTo().performClick()
    /**
     * fetchSemanticsNodes returns an empty list instead of throwing when nothing matches, so this
     * can be polled inside waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * The y value is in root coordinates, so a smaller value is higher on screen;
     * fetchSemanticsNode fails unless exactly one node matches.
     */
    private fun top(text: String) = rule.onNodeWithText(text, substring = true).fetchSemanticsNode().positionInRoot.y
    private fun storeVouchers(json: String) = prefs().edit().putString("voucher_list", json).commit()
    private fun entry(id: String, json: String, status: String) =
        JSONObject().put("id", id).put("extractionJson", json).put("imagePath", "").put("status", status)
    /**
     * Reads the list back through the app's own parser, so the asserts see what the screen would
     * see.
     */
    private fun vouchers() = OcrActivity.readVoucherList(appContext())

    @Test
    fun voucherListShowsEditsRemovesAndEnrichesClient() {
        // v1 is ready with a supplier RUC; v2 is processing and has only ruc_cliente, which makes
        // it the one to enrich.
        storeVouchers(JSONArray().put(entry("v1", """{"ruc":"20123456789"}""", "ready"))
            .put(entry("v2", """{"ruc_cliente":"20987654321"}""", "processing")).toString())
        rule.waitUntil(5_000) { shown("v1 - ready") && shown("v2 - processing") }

        // v2 has a client RUC and no client: looked up after 2 s, stored and shown.
        rule.waitUntil(30_000) { shown("RUC cliente: ok:20987654321") }
        // The looked-up name is written into v2's extractionJson, and that same JSON string
        // becomes last_ocr_result.
        val v2 = vouchers().first { it.id == "v2" }.extractionJson
        assertEquals("DISTRIBUIDORA DEL PACIFICO S.A.", JSONObject(v2).getString("cliente"))
        assertEquals(v2, prefs().getString("last_ocr_result", null))

        // The first Editar belongs to v1, the first row in stored order.
        click("Editar")
        rule.onNodeWithText("JSON").performTextReplacement("""{"ruc":"20000000001"}""")
        click("Guardar")
        // The edited text is stored exactly as typed, without reformatting.
        assertEquals("""{"ruc":"20000000001"}""", vouchers().first { it.id == "v1" }.extractionJson)

        click("Quitar")
        // Quitar on the first row removes only v1 and leaves v2 in place.
        assertEquals(listOf("v2"), vouchers().map { it.id })
        // The list recomposes after the store changes, so the test waits until the v1 row is gone.
        rule.waitUntil(5_000) { !shown("v1 - ") }
    }

    @Test
    fun historyShowsSavedRecordsNewestFirst() {
        // saveRecord's format: newest first, joined with "||".
        prefs().edit().putString("ocr_history", "PARSER:GENERAL | RUC:20123456789 Total:118.00||SECC:GENERAL | viejo").commit()
        rule.waitUntil(5_000) { shown("SECC:GENERAL | viejo") }
        // Entries are split on "||" and shown in stored order, so the first, newer entry is drawn
        // above the older one.
        assertTrue(top("PARSER:GENERAL | RUC:20123456789") < top("SECC:GENERAL | viejo"))
    }

    @Test
    fun ocrLogIsShown() {
        prefs().edit().putString("last_ocr_text", "texto").commit()
        click("Limpiar") // writes "Resultado OCR actual limpiado por usuario" to the log
        rule.waitUntil(5_000) { shown("Resultado OCR actual limpiado por usuario") }
        // The new log line is drawn below the "Registro OCR" heading.
        assertTrue(top("Resultado OCR actual limpiado") > top("Registro OCR"))
    }

    @Test
    fun fallbackUrlHealthCheckIsLogged() {
        rule.onNodeWithText("URL de respaldo").performTextInput("https://ocr-server.example/api")
        // The health check runs in the background, so its outcome is awaited in the log rather
        // than asserted at once.
        click("Probar")
        rule.waitUntil(30_000) { shown("Fallback health HTTP 200: {\"ok\":true}") }
        // A host the test expects to fail, so the failure branch is logged.
        rule.onNodeWithText("URL de respaldo").performTextReplacement("https://sin-servidor.example/api")
        click("Probar")
        rule.waitUntil(30_000) { shown("Fallback health failure") }
    }

    @Test
    fun voucherStoreFunctionsOnStoredAndCorruptLists() {
        val ctx = appContext()
        // The stored list mixes a non-object entry "x", a duplicate id "a", and a "b" with no
        // status.
        storeVouchers("""[{"id":"a","extractionJson":"{}","status":"processing"},"x",""" +
            """{"id":"a","extractionJson":"{}","status":"processing"},{"id":"b","extractionJson":"{}","imagePath":"/b.jpg"}]""")
        // Only the first entry with id "a" changes; the duplicate stays processing.
        OcrActivity.updateVoucherStatus(ctx, "a", "ready") // the first "a" only
        OcrActivity.updateVoucherJson(ctx, "b", "{\"total\":\"5.00\"}")
        // "x" is dropped on reading, and a missing imagePath reads as null; "b" had no status and
        // reads back as ready after its JSON update.
        assertEquals(listOf(VoucherEntry("a", "{}", null, "ready"), VoucherEntry("a", "{}", null, "processing"),
            VoucherEntry("b", "{\"total\":\"5.00\"}", "/b.jpg", "ready")), vouchers())

        storeVouchers("{corrupto")
        // A list that cannot be parsed reads as empty.
        assertEquals(emptyList<VoucherEntry>(), vouchers())
        OcrActivity.updateVoucherStatus(ctx, "a", "ready")
        OcrActivity.updateVoucherJson(ctx, "a", "{}")
        // The updates fail to parse the stored list, so they leave the stored string unchanged
        // instead of replacing it with an empty list.
        assertEquals("{corrupto", prefs().getString("voucher_list", null))
        OcrActivity.clearVoucherList(ctx)
        // Clearing writes an empty JSON array.
        assertEquals("[]", prefs().getString("voucher_list", null))
    }
}
