/*
 * Checks three network helpers against StubServer, which is started before each test.
 * fetchParsedText is expected to return the parsed reply carrying the factura's supplier RUC and
 * total. fetchEnvioResponse is expected to return a served file's body unchanged.
 * fetchFullscreenBitmap decodes a served PNG, or gives null when the file is absent. Each data
 * file is written into the overlay folder first, so the server reads it on that request.
 */
package com.example.myapplication

import android.graphics.Bitmap
import com.example.stubs.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteHelpersTest {
    /**
     * StubServer serves /files/<name> from the files folder, looking in the overlay folder before
     * stubs/data.
     */
    private val files = "https://www.envios-app.example/files/"

    @Before fun server() = StubServer.start()

    @Test fun helpersReturnParsedReplyBodyAndBitmap() {
        val parsed = fetchParsedText(FACTURA_LINES.joinToString("\n"), OkHttpClient())
        assertTrue(parsed.getBoolean("ok"))
        assertEquals("20123456789", parsed.getJSONObject("data").getString("ruc"))
        assertEquals("118.00", parsed.getJSONObject("data").getString("total"))

        stubData("files/ta_envio.json", "{\"id\":7,\"estado\":\"aprobado\"}")
        assertEquals("{\"id\":7,\"estado\":\"aprobado\"}", runBlocking { fetchEnvioResponse(files + "ta_envio.json") })

        // stubData returns the File, so its empty text can be replaced by binary PNG bytes.
        val png = stubData("files/ta_image.png", "")
        png.outputStream().use { renderText(listOf("G12")).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val bitmap = fetchFullscreenBitmap(files + "ta_image.png")!!
        // renderText with one line and default width gives 1400 by 80 + 1 × 60 = 140 pixels.
        assertEquals(1400, bitmap.width)
        assertEquals(140, bitmap.height)
    }

    @Test fun bitmapIsNullForAMissingFile() {
        // StubServer answers 404 for this name, and the helper is expected to give null rather
        // than throw.
        assertNull(fetchFullscreenBitmap(files + "ta_missing.png"))
    }
}
