// Stand-in for iText's PdfReader (only the constructor this app calls); it reads the PDF with
// OpenPDF, since iText may not be used.
package com.itextpdf.kernel.pdf

import java.io.InputStream

class PdfReader(input: InputStream) {
    internal val openPdf = com.lowagie.text.pdf.PdfReader(input)
}
