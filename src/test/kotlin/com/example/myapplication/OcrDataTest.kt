/*
 * Checks how OcrData is read from, written to and shown as JSON, and that the screen shows a
 * result stored under last_ocr_result. The parsing cases cover a result whose fields sit in a
 * nested "data" object and one whose fields sit at the top level. They also cover how blank
 * strings become null, how validity is judged, and that an unreadable string gives the default
 * OcrData instead of an error. The round-trip case checks what toJson leaves out and what the
 * display string keeps.
 */
package com.example.myapplication

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OcrDataTest {
    @get:Rule val compose = createAndroidComposeRule<OcrActivity>()

    @Test
    fun screenShowsLastResult() {
        // The rule has already started the activity, so this write comes after launch; the test
        // expects the screen to pick up the new last_ocr_result.
        prefs().edit().putString("last_ocr_result",
            """{"ok":true,"data":{"ruc":"20123456789","total":"118.00"}}""").commit()
        compose.waitForIdle()
        // The row text may be longer than the label or merged into a parent node, so the match is
        // by substring in the unmerged tree.
        compose.onNodeWithText("RUC: 20123456789", substring = true, useUnmergedTree = true)
            .performScrollTo().assertExists()
    }

    @Test
    fun fromJsonReadsNestedOrTopLevelAndValidates() {
        // The outer ok is true and the inner ok is false; the result's ok is true, so ok comes
        // from the top level while the other fields come from data.
        val nested = OcrData.fromJsonString(
            """{"ok":true,"data":{"ok":false,"ruc":"20123456789","igv":"","text":"t"}}""")
        assertTrue(nested.ok)
        assertEquals("20123456789", nested.ruc)
        // A blank igv is read as null, not as an empty string.
        assertNull(nested.igv)
        assertEquals("t", nested.rawText)
        assertTrue(nested.isValid())
        // Here only the inner object has ok, and the result is not ok, so an ok inside data is
        // never used.
        val inner = OcrData.fromJsonString("""{"data":{"ok":true,"total":"5.00"}}""")
        assertFalse(inner.ok)
        assertFalse(inner.isValid())
        // With no data object, the fields are read from the root itself.
        val top = OcrData.fromJson(JSONObject("""{"ok":true,"total":"5.00","source":"pdf"}"""))
        assertEquals("5.00", top.total)
        assertEquals("pdf", top.source)
        assertTrue(top.isValid())
        // Being ok with only importe_total and total_pagar is not enough for isValid, unlike ok
        // with total in the top-level case.
        assertFalse(OcrData(ok = true, importe_total = "5.00", total_pagar = "5.00").isValid())
        // Equality with OcrData() shows that unparseable input yields the all-default value rather
        // than throwing.
        assertEquals(OcrData(), OcrData.fromJsonString("not json"))
    }

    @Test
    fun toJsonRoundTripsAndDisplaySkipsEmpty() {
        val d = OcrData(ok = true, ruc = "20123456789", total = "118.00", igv = "",
            numeroComprobante = "F001-1", descripcion = "x", rawText = "raw", source = "camera")
        val json = d.toJson()
        // Fields that were never set are left out of the JSON, not written as null.
        assertFalse(json.has("fecha"))
        assertEquals("raw", json.getString("text"))
        // The empty igv comes back as null after fromJson, so it is put back before comparing the
        // rest of the round trip.
        assertEquals(d, OcrData.fromJson(json).copy(igv = ""))
        // Only some fields are listed, in the order RUC, COMPROBANTE, TOTAL: descripcion, rawText
        // and source are not shown, and the empty igv is skipped.
        assertEquals("═══ OCR RESULT ═══\nRUC: 20123456789\nCOMPROBANTE: F001-1\nTOTAL: 118.00\n" +
            "═".repeat(15) + "\n", d.toDisplayString())
    }
}
