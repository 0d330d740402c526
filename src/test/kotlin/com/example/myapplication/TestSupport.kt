package com.example.myapplication

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import com.lowagie.text.Document
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfWriter
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: input made for the run, and waiting for asynchronous results. */

fun appContext(): Context = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences = appContext().getSharedPreferences("g12_prefs", Context.MODE_PRIVATE)

/** Writes a data file of the stand-in server's overlay folder (target/stub-data). */
fun stubData(path: String, content: String): File =
    File("target/stub-data", path).apply { parentFile!!.mkdirs(); writeText(content) }

/** Runs the main looper until [done] holds, letting background threads work in between. */
fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(50)
    }
}

/** Black text on white, large enough for the OCR (needs @GraphicsMode(NATIVE)). */
fun renderText(lines: List<String>, face: Typeface = Typeface.MONOSPACE, size: Float = 40f, width: Int = 1400): Bitmap {
    val paint = Paint().apply {
        color = Color.BLACK; textSize = size; isAntiAlias = true; typeface = face
    }
    val bmp = Bitmap.createBitmap(width, 80 + lines.size * 60, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(Color.WHITE)
    lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 80f + i * 60, paint) }
    return bmp
}

/** A one-page PDF holding [lines] as text. */
fun makePdf(file: File, lines: List<String>): File {
    file.parentFile?.mkdirs()
    val doc = Document()
    PdfWriter.getInstance(doc, file.outputStream())
    doc.open()
    lines.forEach { doc.add(Paragraph(it)) }
    doc.close()
    return file
}

/** A factura made for the tests: its supplier and client are in stubs/data/ruc.tsv. */
val FACTURA_LINES = listOf(
    "COMERCIAL ANDINA S.A.C.",
    "RUC 20123456789",
    "FACTURA ELECTRONICA F001-00012345",
    "FECHA DE EMISION: 15/03/2024",
    "CLIENTE: DISTRIBUIDORA DEL PACIFICO S.A.",
    "RUC 20987654321",
    "CANT DESCRIPCION IMPORTE",
    "2 ARROZ COSTENO 5KG 60.00",
    "1 ACEITE PRIMOR 1L 40.00",
    "OP. GRAVADA 100.00",
    "IGV 18% 18.00",
    "IMPORTE TOTAL 118.00"
)
