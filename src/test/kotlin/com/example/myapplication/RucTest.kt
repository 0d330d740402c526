/*
 * Exercises the supplier and client RUC lookups and invoice OCR against StubServer's ruc.tsv rows.
 * Every call gets a fresh S holding the Compose states that the helpers write. The tests then
 * check which states change on success, on a not-found reply and on a failed connection. supplier
 * runs three lookup variants on the same RUC, so each assertion covers all three. recognize drives
 * recognizeFactura on a worker thread while the main looper is pumped, so the recognizer's Task
 * can complete.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.example.stubs.StubServer
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Supplier RUC lookup, client RUC lookup, invoice photo into form fields. */
@RunWith(RobolectricTestRunner::class)
class RucTest {
    private val http = OkHttpClient()
    // A client handed in by the caller whose calls fail as a dropped connection does.
    private val offline = OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build()

    @Before
    fun setUp() {
        // StubServer.start binds only once per JVM, and later calls return at once.
        StubServer.start()
        // A distrito without departamento, and a registered RUC whose razón social is blank.
        stubData("ruc.tsv", "20111111111\tSUR S.A.C.\t\tACTIVO\tSURCO\t\t\n20222222222\t\tSOCIEDAD\tACTIVO\t\t\t\n")
    }

    /**
     * The non-empty initial values mark untouched fields. prov starts as "ocr", log as "x" and
     * loading as true, so the assertions can tell whether a helper wrote a field or left it alone.
     */
    private class S(r: String) {
        val ruc = mutableStateOf(r); val prov = mutableStateOf("ocr"); val desc = mutableStateOf("")
        val info = mutableStateOf(""); val err = mutableStateOf(""); val log = mutableStateOf("x")
        val loading = mutableStateOf(true)
    }

    /** lookupRuc with descripcion, lookupRuc without it, loadRuc: each on a fresh state. */
    private fun supplier(ruc: String, c: OkHttpClient = http) = listOf(
        S(ruc).also { runBlocking { lookupRuc(c, it.ruc, it.prov, it.desc, it.info, it.err, it.log, it.loading) } },
        S(ruc).also { runBlocking { lookupRuc(c, it.ruc, it.prov, it.info, it.err, it.log, it.loading) } },
        S(ruc).also { runBlocking { loadRuc(c, it.ruc, it.prov, it.info, it.err, it.log, it.loading) } })

    @Test
    fun supplierLookupFillsProviderAndInfoLine() {
        supplier("20123456789").forEach {
            assertEquals("COMERCIAL ANDINA S.A.C.", it.prov.value)
            // The info line joins tipo, "Estado: " plus condicion, "distrito, departamento" and
            // actividad with " · ".
            assertEquals("SOCIEDAD ANONIMA CERRADA · Estado: HABIDO · MIRAFLORES, LIMA · VENTA AL POR MAYOR", it.info.value)
            assertEquals("", it.err.value)
            assertEquals(false, it.loading.value)
        }
        // Only the first variant, which takes a descripcion state, is expected to copy actividad
        // into it.
        assertEquals("VENTA AL POR MAYOR", supplier("20123456789")[0].desc.value)
        // Blank parts are dropped; a distrito without departamento goes too.
        supplier("10456789012").forEach {
            assertEquals("PERSONA NATURAL CON NEGOCIO · Estado: NO HABIDO · CAYMA, AREQUIPA", it.info.value)
        }
        // This row has blank tipo and actividad, and SURCO has no departamento, so only the
        // condicion part is left.
        supplier("20111111111").forEach { assertEquals("Estado: ACTIVO", it.info.value) }
    }

    /**
     * Indices 0 to 2 are the not-found lookups and 3 to 5 the offline ones.
     */
    @Test
    fun supplierLookupReportsNotFoundAndNoConnection() {
        (supplier("20000000000") + supplier("20123456789", offline)).forEachIndexed { i, s ->
            assertEquals(if (i < 3) "RUC no encontrado" else "Sin conexión al servidor", s.err.value)
            // prov keeps "ocr" in both failure cases, so the recognised provider is not
            // overwritten.
            assertEquals("ocr", s.prov.value)
            // log is cleared on a not-found reply, but an offline call leaves it as "x".
            assertEquals(if (i < 3) "" else "x", s.log.value)
            assertEquals(false, s.loading.value)
        }
    }

    /**
     * Each client lookup must leave loading false, whatever its outcome.
     */
    private fun client(ruc: String, c: OkHttpClient = http) = S(ruc).also {
        runBlocking { loadRucCliente(c, it.ruc, it.prov, it.info, it.err, it.loading) }
        assertEquals(false, it.loading.value)
    }

    @Test
    fun clientLookupFillsCliente() {
        val s = client("20987654321")
        assertEquals("DISTRIBUIDORA DEL PACIFICO S.A.", s.prov.value)
        assertEquals("Nombre del cliente completado", s.info.value)
        // Both fetchRucJson overloads, one taking a state and one a plain string, give the same
        // reply JSON.
        assertEquals("DISTRIBUIDORA DEL PACIFICO S.A.", fetchRucJson(http, mutableStateOf("20987654321")).getString("razon_social"))
        assertEquals("DISTRIBUIDORA DEL PACIFICO S.A.", fetchRucJson("20987654321", http).getString("razon_social"))
    }

    @Test
    fun clientLookupErrors() {
        // The second row has a RUC but a blank razón social, and the client lookup still reports
        // it as not found.
        for ((ruc, c, msg) in listOf(Triple("20000000000", http, "RUC no encontrado"),
            Triple("20222222222", http, "RUC no encontrado"), Triple("20987654321", offline, "Sin conexión al servidor"))) {
            val s = client(ruc, c)
            assertEquals(msg, s.err.value)
            assertEquals("ocr", s.prov.value)
            assertEquals("", s.info.value)
        }
        // A not-found RUC comes back as JSON with ok false, whereas an offline client throws
        // IOException.
        for (j in listOf(fetchRucJson(http, mutableStateOf("20000000000")), fetchRucJson("20000000000", http))) {
            assertEquals(false to "RUC no encontrado", j.optBoolean("ok") to j.optString("error"))
        }
        assertThrows(IOException::class.java) { fetchRucJson(offline, mutableStateOf("20987654321")) }
        assertThrows(IOException::class.java) { fetchRucJson("20987654321", offline) }
    }

    /** Runs recognizeFactura off the main thread while the main looper runs the Task listeners. */
    private fun recognize(bmp: Bitmap, f: List<MutableState<String>>): S {
        val s = S("")
        val t = thread {
            runBlocking { recognizeFactura(bmp, s.err, s.loading, http, f[0], f[1], f[2], f[3], f[4], f[5]) }
        }
        // waitUntil pumps the main looper for up to 60 s until the worker thread ends.
        waitUntil(60_000) { !t.isAlive }
        assertEquals(false, s.loading.value)
        return s
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recognizeFacturaFillsFormFields() {
        val f = List(6) { mutableStateOf("") }
        assertEquals("", recognize(renderText(FACTURA_LINES), f).err.value)
        assertEquals(listOf("20123456789", "COMERCIAL ANDINA S.A.C.", "118.00", "15/03/2024"), f.take(4).map { it.value })
        // The OCR may read the zero as the letter O, so both are accepted.
        assertTrue(f[4].value, f[4].value.matches(Regex("F[0O]01-00012345")))
        assertEquals("FACTURA", f[5].value)

        // An all-white image yields no confident words. The error is set and every field keeps
        // "keep".
        val blank = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val g = List(6) { mutableStateOf("keep") }
        assertEquals("No se pudo leer texto en la imagen", recognize(blank, g).err.value)
        assertEquals(List(6) { "keep" }, g.map { it.value })
    }
}
