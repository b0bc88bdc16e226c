/*
 * Supplies the Android PdfGenerator, built on the shared appContext.
 */
package com.example.quadebex

import com.example.quadebex.data.appContext

fun getPdfGenerator(): PdfGenerator = AndroidPdfGenerator(appContext)
