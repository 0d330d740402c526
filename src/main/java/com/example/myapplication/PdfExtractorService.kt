package com.example.myapplication

import android.content.Context
import android.net.Uri
import android.util.Log
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor
import java.io.InputStream

/**
 * PdfExtractorService
 *
 * Extrae texto de PDFs nativos usando iText
 */
object PdfExtractorService {

    private const val TAG = "PdfExtractor"

    /**
     * Extrae todo el texto de un PDF usando iText
     *
     * @param context Contexto de Android
     * @param uri URI del PDF
     * @return String con todo el texto extraído, o null si falla
     */
    fun extractTextFromPdf(context: Context, uri: Uri): String? {
        // Both an unopenable URI and any exception while reading give null, so callers cannot tell
        // which failure happened. The stream is closed on every path.
        var inputStream: InputStream? = null
        return try {
            inputStream = context.contentResolver.openInputStream(uri)

            if (inputStream == null) {
                return null
            }

            val reader = PdfReader(inputStream)
            val pdfDocument = PdfDocument(reader)
            val pageCount = pdfDocument.numberOfPages

            val extractedText = StringBuilder()

            // Extraer texto de todas las páginas
            for (i in 1..pageCount) {
                // iText numbers pages from 1, so the loop runs 1..pageCount inclusive.
                val page = pdfDocument.getPage(i)
                val text = PdfTextExtractor.getTextFromPage(page)
                extractedText.append(text)

                // Agregar separador entre páginas si hay más de una
                if (i < pageCount) {
                    // The marker names the page that follows. With 3 pages it writes "PÁGINA 2"
                    // and "PÁGINA 3", and nothing after the last page. A one-page PDF gets no
                    // marker.
                    extractedText.append("\n--- PÁGINA ${i + 1} ---\n")
                }
            }

            pdfDocument.close()
            inputStream.close()

            val result = extractedText.toString()
            Log.d(TAG, "PDF extraído: ${result.length} caracteres")

            result

        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
            null
        } finally {
            inputStream?.close()
        }
    }
}
