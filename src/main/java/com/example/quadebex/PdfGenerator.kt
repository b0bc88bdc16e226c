/*
 * Exposes a PDF generator whose getter calls getPdfGenerator on every access.
 */
package com.example.quadebex

import com.example.quadebex.data.TaskEntity

interface PdfGenerator {
    fun generateAndShare(dateLabel: String, tasks: List<TaskEntity>, summary: String)
}

val pdfGenerator: PdfGenerator get() = getPdfGenerator()
