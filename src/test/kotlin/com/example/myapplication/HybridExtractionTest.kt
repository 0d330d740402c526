/*
 * Tests the handling of OCR text. HybridExtractionEngine should pull fields from a sample factura
 * and flag handwriting for AI fallback. DocumentClassifier's scoring, ties, minimum score and
 * manuscrito rule are checked, and so are the quality issues HybridTextNormalizer reports.
 * lines(n) builds n identical lowercase lines with no digits or table borders, so the text reads
 * like a handwritten letter.
 */
package com.example.myapplication

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HybridExtractionTest {
    private val classifier = DocumentClassifier()
    private fun lines(n: Int, extra: String = "") =
        (1..n).joinToString("\n") { "querida ana te escribo otra vez" } + extra

    @Test
    fun extractsFacturaFieldsAndFlagsManuscript() {
        val r = HybridExtractionEngine().extractFields(FACTURA_LINES.joinToString("\n"))
        val d = r.data
        assertTrue(r.success)
        assertEquals("factura", d.getString("document_type"))
        assertTrue(d.getDouble("document_confidence") >= 0.33)
        val markers = d.getJSONArray("detection_markers").toString()
        assertTrue(markers, "FACTURA ELECTRONICA" in markers && "FECHA DE EMISION" in markers)
        // Clean printed text scores exactly 1.0 and lists no issues.
        assertEquals(1.0, d.getDouble("text_quality_score"), 1e-6)
        assertEquals(0, d.getJSONArray("text_quality_issues").length())
        assertEquals("20123456789", d.getString("ruc"))
        assertEquals("15/03/2024", d.getString("fecha"))
        assertEquals("F001-00012345", d.getString("numero_comprobante"))
        assertEquals("118.00", d.getString("total"))
        assertEquals("18.00", d.getString("igv"))
        assertEquals("COMERCIAL ANDINA S.A.C.", d.getString("proveedor"))
        assertEquals("""["ARROZ COSTENO 5KG","ACEITE PRIMOR 1L"]""", d.getJSONArray("items").toString())
        // The flag is checked both in the JSON data and on the result object.
        assertFalse(d.getBoolean("requires_ai_fallback"))
        assertFalse(r.requiresAiFallback)

        // Twenty prose lines give manuscrito, need AI fallback and report the method
        // hybrid_regex_ai.
        val m = HybridExtractionEngine().extractFields(lines(20))
        assertEquals("manuscrito", m.data.getString("document_type"))
        assertTrue(m.data.getBoolean("requires_ai_fallback"))
        assertEquals("hybrid_regex_ai", m.data.getString("extraction_method"))
    }

    @Test
    fun classifierTieThresholdAndFallbackTypes() {
        // recibo and nota both score 2/4: the type checked first wins
        val tie = classifier.classify("NUMERO DE RECIBO\nNOTA DE CREDITO\nNOTA DE DEBITO")
        assertEquals("recibo", tie.type)
        // Two of four markers give 2/4 = 0.5.
        assertEquals(0.5f, tie.confidence)
        // one nota marker scores 0.25, below the 0.3 minimum
        val low = classifier.classify("NOTA DE CREDITO 001")
        assertEquals("documento", low.type)
        // The fallback type reports 0.2, not the 0.25 marker score, while markers still list what
        // matched.
        assertEquals(0.2f, low.confidence)
        assertEquals(listOf("NOTA DE CREDITO"), low.markers)
        // the factura markers written as patterns match: a RUC followed by its eleven digits
        val factura = classifier.classify("FACTURA ELECTRONICA\nRUC: 20123456789")
        assertEquals("factura", factura.type)
        assertEquals(listOf("FACTURA ELECTRONICA", "RUC.*[0-9]{11}"), factura.markers)
        // over 15 lines without table borders: manuscrito, replacing the low score
        val hand = classifier.classify(lines(16, "\nnota de credito"))
        assertEquals("manuscrito", hand.type)
        // The manuscrito rule sets 0.4 even though a nota marker also matched.
        assertEquals(0.4f, hand.confidence)
        // Exactly 15 lines don't trigger the rule; it needs more than 15.
        assertEquals("documento", classifier.classify(lines(15)).type)
        // One table-border line stops the rule even at 20 lines.
        assertEquals("documento", classifier.classify(lines(20, "\n|---|---|")).type)
    }

    @Test
    fun normalizerFlagsQualityIssues() {
        val n = HybridTextNormalizer()
        // Symbols dominate, so weird_chars is the only issue; the score drops below 0.5 and
        // fallback is required.
        val weird = n.normalize("total ### @@@ *** &&& %%%")
        assertEquals(listOf("weird_chars"), weird.quality.issues)
        assertTrue(weird.quality.score < 0.5f && weird.quality.isLowConfidence)
        assertTrue(weird.requiresAiFallback)
        // Two-letter lines give fragmented_text alone, and "1O0.00" after TOTAL has its letter O
        // read as zero. This issue doesn't force fallback.
        val frag = n.normalize("RUC 20123456789\nab\ncd\nef\ngh\nTOTAL 1O0.00")
        assertEquals(listOf("fragmented_text"), frag.quality.issues)
        assertTrue(frag.cleaned.endsWith("TOTAL 100.00"))
        assertFalse(frag.requiresAiFallback)
        // Prose with no digits gives missing_numbers, and accents are stripped: "Señor" becomes
        // "Senor".
        val words = n.normalize("Señor cliente le escribo para confirmar la entrega del pedido " +
            "que hicimos la semana pasada sin mas detalle por ahora")
        assertEquals(listOf("missing_numbers"), words.quality.issues)
        assertTrue(words.cleaned.startsWith("Senor cliente"))
    }
}
