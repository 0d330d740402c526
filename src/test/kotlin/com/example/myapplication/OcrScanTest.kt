/*
 * Presses the scan buttons of OcrScreen and checks what each capture writes to preferences. The
 * tests use Robolectric with native graphics, so images rendered from text are really decoded and
 * recognised. Picker and camera requests are taken from the activity's queue of started activities
 * and answered with files in the cache. The shadow makes MediaStore return the picked image
 * instead of a blank one. A preference listener records every last_ocr_result in order, so the
 * first entry is the local result and the last is the parser's. Tests that reach OCR wait up to 90
 * s for a preference to appear.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.stubs.StubServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The scan buttons of OcrScreen: camera, gallery, PDF, Componer A4, Limpiar and the manual photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [OcrScanTest.RealMediaBitmap::class])
class OcrScanTest {
    /** Robolectric's getBitmap returns a blank 100x100 bitmap; this one decodes the Uri like the framework. */
    @Implements(MediaStore.Images.Media::class)
    class RealMediaBitmap {
        companion object {
            @JvmStatic @Implementation
            fun getBitmap(cr: ContentResolver, url: Uri): Bitmap =
                cr.openInputStream(url)!!.use { it.readBytes() }.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
    }

    @get:Rule val rule = createAndroidComposeRule<OcrActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun request(action: String): Intent {
        var req: Intent
        // Skips earlier started activities until one has the wanted action; when the queue is
        // empty the next lookup returns null and the test fails.
        do req = shadowOf(rule.activity).nextStartedActivityForResult.intent while (req.action != action)
        return req
    }

    /**
     * Answers the content picker with RESULT_OK and the file as a file Uri.
     */
    private fun pick(file: File) = shadowOf(rule.activity).receiveResult(
        request(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

    /**
     * Renders the text lines into a bitmap by default, writes it as a PNG to the cache and returns
     * the same file.
     */
    private fun png(file: File = File(appContext().cacheDir, "in.png"), image: Bitmap = renderText(FACTURA_LINES)) =
        file.apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    private fun vouchers() = JSONArray(prefs().getString("voucher_list", "[]"))
    private fun sections() = JSONObject(prefs().getString("a4_sections_text", "{}")!!)

    /** Every last_ocr_result written (main-thread writes are seen at once, before the parser's reply). */
    private val results = mutableListOf<JSONObject>()
    /**
     * SharedPreferences keeps its listeners only weakly, so this one is held in a field to stay
     * registered during the test.
     */
    private val watch = SharedPreferences.OnSharedPreferenceChangeListener { p, k ->
        if (k == "last_ocr_result") results += JSONObject(p.getString(k, "{}")!!)
    }

    @Test
    fun galleryImageIsRecognisedIntoItsSectionAndSentToTheParser() {
        StubServer.start()
        // The listener is registered before any click, so the first local write is caught.
        prefs().registerOnSharedPreferenceChangeListener(watch)
        click("encabezado")
        click("Galería")
        // A placeholder voucher exists as processing before the picker has even answered.
        assertEquals("processing", vouchers().getJSONObject(0).getString("status"))
        pick(png())
        // pending_items_flag is set only after the parser's reply is handled, so every later
        // assert sees the finished capture.
        waitUntil(90_000) { prefs().getBoolean("pending_items_flag", false) }
        assertTrue(sections().getString("encabezado").contains("20123456789"))
        // The first recorded result is the local one, written before the parser replies; the last
        // one carries the parser's schema_version.
        val local = results.first()
        assertEquals("single", local.getString("capture_mode"))
        assertTrue(local.getString("text").contains("20123456789"))
        assertEquals(3, results.last().getInt("schema_version"))
        val history = prefs().getString("ocr_history", "")!!
        // Both the local section entry and the parser's entry are in the history.
        assertTrue(history.contains("SECC:ENCABEZADO | ") && history.contains("PARSER:ENCABEZADO | RUC:20123456789"))
        assertEquals(1, vouchers().length())
        // The placeholder itself became ready, and no second voucher was added.
        assertEquals("ready", vouchers().getJSONObject(0).getString("status"))
        // encabezado is filled: the first empty section in A4 order is suggested next.
        assertEquals("general", prefs().getString("a4_next_section", null))
        assertEquals("general", prefs().getString("pending_capture_section", null))
    }

    @Test
    fun cameraPhotoIsReadFromTheFileProviderUri() {
        // The permission is granted up front so the click goes straight to the capture request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("cuerpo")
        click("Cámara")
        val req = request(MediaStore.ACTION_IMAGE_CAPTURE)
        // The output Uri the app asked the camera to fill.
        val out = req.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera app writes the photo into the FileProvider's cache file; FileProvider would
        // serve that file (Robolectric's ParcelFileDescriptor cannot open it on Java 17).
        val items = listOf("3 TORNILLO HEXAGONAL 1/2 45.00", "2 LLAVE FRANCESA 10 PULG 55.00")
        val photo = renderText(listOf("CANT DESCRIPCION IMPORTE") + items, Typeface.SANS_SERIF, 38f, 1300)
        val file = png(File(rule.activity.cacheDir, out.lastPathSegment!!), photo)
        // Opening the output Uri through the resolver now yields the rendered photo.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(out) { file.inputStream() }
        // A camera result carries no data intent; the photo is read from the output Uri.
        shadowOf(rule.activity).receiveResult(req, Activity.RESULT_OK, null)
        waitUntil(90_000) { sections().has("cuerpo") }
        val text = sections().getString("cuerpo")
        // Each item line must appear whole; the recognised text is the failure message.
        assertTrue(text, items.all { it in text })
    }

    @Test
    fun pdfVoucherIsReadIntoItsSection() {
        prefs().registerOnSharedPreferenceChangeListener(watch)
        click("cuerpo")
        click("PDF")
        pick(makePdf(File(appContext().cacheDir, "in.pdf"), FACTURA_LINES))
        // The toast is checked right after the pick without waiting, so the PDF was handled by the
        // time receiveResult returned.
        assertEquals("PDF procesado correctamente", ShadowToast.getTextOfLatestToast())
        // The stored text joins the PDF lines with a newline and a space, and trim removes the
        // ends.
        assertEquals(FACTURA_LINES.joinToString("\n "), sections().getString("cuerpo").trim())
        val local = results.first()
        // The first result is the local one, tagged as a PDF capture.
        assertEquals("pdf", local.getString("capture_mode"))
        assertEquals("20123456789", local.getString("ruc"))
        assertEquals("118.00", local.getString("total"))
        assertTrue(prefs().getString("ocr_history", "")!!.startsWith("PDF:CUERPO | COMERCIAL ANDINA S.A.C."))
        assertEquals("ready", vouchers().getJSONObject(0).getString("status"))
    }

    @Test
    fun composeA4FromStoredSections() {
        click("Componer A4")
        assertEquals("Primero captura al menos una seccion", ShadowToast.getTextOfLatestToast())
        // With no sections, nothing is composed and no result is written.
        assertFalse(prefs().contains("last_ocr_result"))
        prefs().edit().putString("a4_sections_text", JSONObject(mapOf(
            "encabezado" to "FACTURA ELECTRONICA F001-00012345\nRUC 20123456789",
            "cuerpo" to "2 ARROZ COSTENO 5KG 60.00",
            "pie" to "IMPORTE TOTAL 118.00"
        )).toString()).commit()
        click("Componer A4")
        assertEquals("Composicion A4 aplicada", ShadowToast.getTextOfLatestToast())
        // Sections are joined in A4 order, each under its upper-case name in brackets, with a
        // blank line between them.
        assertEquals(
            "[ENCABEZADO]\nFACTURA ELECTRONICA F001-00012345\nRUC 20123456789\n\n[CUERPO]\n" +
                "2 ARROZ COSTENO 5KG 60.00\n\n[PIE]\nIMPORTE TOTAL 118.00",
            prefs().getString("last_ocr_text", null)
        )
        val result = JSONObject(prefs().getString("last_ocr_result", "")!!)
        assertEquals("a4-multi", result.getString("capture_mode"))
        assertEquals("[\"encabezado\",\"cuerpo\",\"pie\"]", result.getJSONArray("captured_sections").toString())
        assertEquals("20123456789", result.getString("ruc"))
        assertEquals("118.00", result.getString("total"))
        // general is the only section left empty, so it is suggested next.
        assertEquals("general", prefs().getString("a4_next_section", null))
    }

    @Test
    fun clearRemovesTheCurrentScan() {
        val keys = listOf("last_ocr_text", "last_ocr_result", "a4_sections_text", "a4_next_section", "pending_capture_section")
        // Every key gets the same JSON text, which is also a valid sections map for
        // a4_sections_text.
        prefs().edit().apply { keys.forEach { putString(it, "{\"pie\":\"IMPORTE TOTAL 118.00\"}") } }.commit()
        click("Limpiar")
        // Every key is removed rather than set to an empty value, and the sections list shows its
        // empty placeholder.
        keys.forEach { assertFalse(it, prefs().contains(it)) }
        rule.onNodeWithText("(sin secciones A4)").assertExists()
    }

    @Test
    fun manualPhotoIsAttachedFromTheGallery() {
        click("Galería manual")
        pick(png())
        val jpg = File(appContext().cacheDir, "manual_attach.jpg")
        // The attached photo is saved as a JPEG in the cache, and the test expects it to be 1400
        // pixels wide.
        assertEquals(1400, BitmapFactory.decodeByteArray(jpg.readBytes(), 0, jpg.length().toInt()).width)
        assertEquals(jpg.absolutePath, prefs().getString("manual_attach_photo_path", null))
        // The version counter goes from absent to 1 after the first attachment.
        assertEquals(1, prefs().getInt("manual_attach_photo_version", 0))
    }
}
