/*
 * Renders a single A4 page with a title, the date label, the summary and one line per task, writes
 * it to the app cache and offers it through a share chooser. generateAndShare draws everything on
 * one canvas and moves a single y coordinate down after each line, so the order of drawing calls
 * fixes the layout. shareFile runs only after the file was written. If writing fails, the stack
 * trace is printed and nothing is shared.
 */
package com.example.quadebex

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.example.quadebex.data.TaskEntity
import java.io.File
import java.io.FileOutputStream

class AndroidPdfGenerator(private val context: Context) : PdfGenerator {
    override fun generateAndShare(dateLabel: String, tasks: List<TaskEntity>, summary: String) {
        val pdfDocument = PdfDocument()
        // A4 size at 72 DPI: 595 x 842
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas

        val titlePaint = Paint().apply {
            color = Color.BLACK
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val dateLabelPaint = Paint().apply {
            color = Color.DKGRAY
            textSize = 16f
        }
        val paint = Paint().apply {
            color = Color.BLACK
            textSize = 14f
        }
        val snarkPaint = Paint().apply {
            color = Color.RED
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
        }
        val checkPaint = Paint().apply {
            color = Color.GRAY
            textSize = 14f
            isStrikeThruText = true
        }

        // y is the baseline of the next line, in points from the top, so the title sits at 60, the
        // date at 90 and the verdict header at 140.
        var y = 60f
        canvas.drawText("QUADEBEX REFLECTION", 50f, y, titlePaint)
        y += 30f
        canvas.drawText(dateLabel, 50f, y, dateLabelPaint)
        y += 50f

        // Summary/Snark
        titlePaint.textSize = 18f
        canvas.drawText("THE VERDICT:", 50f, y, titlePaint)
        y += 30f
        
        // Each line-feed-separated part is drawn 20 points below the previous one; an empty
        // summary still gives one empty line, because split returns a single element.
        val snarkLines = summary.split("\n")
        snarkLines.forEach {
            canvas.drawText(it, 50f, y, snarkPaint)
            y += 20f
        }
        y += 30f

        // Tasks
        titlePaint.textSize = 18f
        canvas.drawText("TASKS:", 50f, y, titlePaint)
        y += 35f

        tasks.forEach { task ->
            if (y > 780f) return@forEach // Simple boundary check
            val p = if (task.done) checkPaint else paint
            val status = if (task.done) "✓" else "○"
            // A quadrant outside 1 to 4 gets no label, leaving two spaces between the status mark
            // and the title.
            val qLabel = when(task.quadrant) {
                1 -> "[TODAY]"
                2 -> "[SCHEDULE]"
                3 -> "[DELEGATE]"
                4 -> "[KILL]"
                else -> ""
            }
            
            canvas.drawText("$status $qLabel ${task.title}", 50f, y, p)
            y += 25f
        }

        pdfDocument.finishPage(page)

        // The fixed name means each call overwrites the previous file in the cache.
        val file = File(context.cacheDir, "quadebex_reflection.pdf")
        try {
            FileOutputStream(file).use { pdfDocument.writeTo(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        } finally {
            // Runs on success and on failure, so the document is closed even on the early return.
            pdfDocument.close()
        }

        shareFile(file)
    }

    private fun shareFile(file: File) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI, and NEW_TASK lets
            // startActivity work from a Context that is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(Intent.createChooser(intent, "Share Reflection PDF"))
    }
}
