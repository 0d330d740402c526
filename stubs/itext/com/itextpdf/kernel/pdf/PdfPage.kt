// Stand-in for iText's PdfPage: one page (numbered from 1) of a stand-in PdfDocument.
package com.itextpdf.kernel.pdf

class PdfPage internal constructor(val document: PdfDocument, val pageNumber: Int)
