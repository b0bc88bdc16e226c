// A stand-in for the native PDF renderer behind android.graphics.pdf.PdfDocument, which Robolectric does not have:
// a Robolectric shadow, registered in src/test/resources/robolectric.properties, that keeps the text drawn on each
// page and writes it as a plain, uncompressed PDF. It draws no shapes or images and is not part of the app.
package stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Line(val text: String, val x: Float, val y: Float, val size: Float)

    /** A page's canvas: keeps each text drawn on it with its position and text size. */
    private class TextCanvas : Canvas() {
        val lines = mutableListOf<Line>()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            lines += Line(text, x, y, paint.textSize)
        }
    }

    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<Line>>>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(TextCanvas(), pageInfo)

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.info to (page.canvas as TextCanvas).lines
    }

    /** Catalog, pages, a Helvetica font, then a page object and its content stream for each finished page. */
    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = pdf.write(text.toByteArray(Charsets.ISO_8859_1))
        fun obj(body: String) {
            offsets += pdf.size()
            write("${offsets.size} 0 obj\n$body\nendobj\n")
        }
        write("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEach { (info, lines) ->
            val content = lines.joinToString("\n") {
                val text = it.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 ${it.size} Tf ${it.x} ${info.pageHeight - it.y} Td ($text) Tj ET"
            }
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${offsets.size + 2} 0 R >>")
            obj("<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream")
        }
        val xref = pdf.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(out)
    }

    @Implementation
    fun close() = pages.clear()
}
