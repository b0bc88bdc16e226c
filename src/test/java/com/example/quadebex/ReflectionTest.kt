package com.example.quadebex

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Robolectric has no native PdfDocument (every document it makes is "closed"), so the PDF itself and the chooser
 * that follows it cannot run here: this checks the dialog, that Export PDF reaches PdfDocument, and the share uri.
 */
@RunWith(RobolectricTestRunner::class)
class ReflectionTest {
    @get:Rule
    val app = AppTestRule()

    @Test
    fun theDialogSummarisesTheDayAndExportReachesThePdfWriter() {
        app.signUpAndIn()
        app.addTask("Plan the week")
        app.compose.onNodeWithText("Reflection").performClick()
        app.waitForText("Done 0 of 1")
        app.compose.onNodeWithText("○ Plan the week").assertExists()
        val error = assertThrows(IllegalStateException::class.java) { app.compose.onNodeWithText("Export PDF").performClick() }
        assertEquals("document is closed!", error.message)
        app.compose.onNodeWithText("Close").performClick()
        app.waitFor { app.compose.onAllNodesWithText("Export PDF").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun thePdfIsSharedThroughTheFileProvider() {
        val context = app.compose.activity
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(context.cacheDir, "quadebex_reflection.pdf"))
        assertEquals("content://com.example.quadebex.fileprovider/cache/quadebex_reflection.pdf", uri.toString())
    }
}
