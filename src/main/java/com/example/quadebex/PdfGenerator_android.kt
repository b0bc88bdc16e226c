package com.example.quadebex

import com.example.quadebex.data.appContext

actual fun getPdfGenerator(): PdfGenerator = AndroidPdfGenerator(appContext)
