// Stand-in for iText's PdfTextExtractor (only getTextFromPage is called): the page's text as
// extracted by OpenPDF's text extractor.
package com.itextpdf.kernel.pdf.canvas.parser

import com.itextpdf.kernel.pdf.PdfPage

object PdfTextExtractor {
    @JvmStatic
    fun getTextFromPage(page: PdfPage): String =
        com.lowagie.text.pdf.parser.PdfTextExtractor(page.document.reader.openPdf)
            .getTextFromPage(page.pageNumber)
}
