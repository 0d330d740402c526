// Stand-in for iText's PdfDocument (only the members this app calls), backed by OpenPDF.
// Pages are numbered from 1.
package com.itextpdf.kernel.pdf

class PdfDocument(internal val reader: PdfReader) {
    val numberOfPages: Int
        get() = reader.openPdf.numberOfPages

    fun getPage(pageNum: Int): PdfPage {
        require(pageNum in 1..numberOfPages) { "Page $pageNum out of range 1..$numberOfPages" }
        return PdfPage(this, pageNum)
    }

    fun close() {
        reader.openPdf.close()
    }
}
