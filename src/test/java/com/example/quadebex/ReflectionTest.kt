/*
 * Tests the daily reflection in two ways. Through the UI, it checks the dialog's summary, the PDF
 * written to the cache directory and the chooser that shares it. Directly, it checks the verdict
 * sentence TaskViewModel writes for each done count. The PDF is read back as ISO-8859-1 text,
 * which maps each byte to one char, so plain strings can be searched in it.
 */
package com.example.quadebex

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.example.quadebex.data.RemoteTaskRepository
import com.example.quadebex.data.SettingsRepository
import com.example.quadebex.data.TaskEntity
import com.example.quadebex.data.appContext
import com.example.quadebex.data.auth.SupabaseAuthManager
import com.example.quadebex.data.createDataStore
import com.example.quadebex.data.getDatabaseBuilder
import com.example.quadebex.data.getRoomDatabase
import com.example.quadebex.data.supabase
import com.example.quadebex.viewmodel.TaskViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The reflection dialog and its PDF, written through the PdfDocument stand-in in stubs/ and shared through the chooser. */
@RunWith(RobolectricTestRunner::class)
class ReflectionTest {
    @get:Rule
    val app = AppTestRule()

    /** FileProvider keeps its roots for the whole process, while Robolectric gives each test a new cache directory. */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Both tests read this one fixed file name. Each export overwrites the last, so the loop below
     * checks only the newest verdict.
     */
    private fun pdfText() = File(appContext.cacheDir, "quadebex_reflection.pdf").readText(Charsets.ISO_8859_1)

    @Test
    fun exportPdfWritesTheVerdictAndTasksAndSharesTheFile() {
        app.signUpAndIn()
        app.addTask("Plan the week")
        app.addTask("Pay rent")
        app.compose.onNodeWithText("Reflection").performClick()
        // Done 0 of 2 counts the two tasks added today, neither of them checked.
        app.waitForText("Done 0 of 2")
        // Open tasks are listed with a ○ prefix.
        app.compose.onNodeWithText("○ Plan the week").assertExists()
        app.compose.onNodeWithText("Export PDF").performClick()

        val pdf = pdfText()
        assertTrue(pdf.startsWith("%PDF"))
        // With 0 of 2 done, the file holds the zero-done verdict and both titles.
        listOf("A perfect zero. Your consistency in failure is almost impressive.", "Plan the week", "Pay rent").forEach { assertTrue(it, it in pdf) }
        val chooser = shadowOf(app.compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The stream sits inside the chooser's EXTRA_INTENT, not on the chooser intent itself.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        // The URI joins the fileprovider authority, the cache root name and the file name, so a
        // change to any of them changes it.
        assertEquals("content://com.example.quadebex.fileprovider/cache/quadebex_reflection.pdf", shared.toString())

        app.compose.onNodeWithText("Close").performClick()
        app.waitFor { app.compose.onAllNodesWithText("Export PDF").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theVerdictFollowsHowManyTasksWereDone() {
        // The file is read right after each call, so this test relies on exportReflectionToPdf
        // writing the file before it returns.
        val authManager = SupabaseAuthManager(supabase)
        val viewModel = TaskViewModel(getRoomDatabase(getDatabaseBuilder()).taskDao(), SettingsRepository(createDataStore(appContext)),
            RemoteTaskRepository(supabase, authManager), authManager)
        // id and title are the done flag as text, so the two tasks in the mixed case stay
        // distinct.
        fun task(done: Boolean) = TaskEntity(id = "$done", title = "$done", dayIso = "2026-12-11", done = done)
        // The cases are no tasks, all done, none done, and one of two done.
        mapOf(
            emptyList<TaskEntity>() to "You did nothing because you planned nothing. Efficient.",
            listOf(task(true)) to "You actually finished everything. I suspect you cheated or the tasks were too easy.",
            listOf(task(false)) to "A perfect zero. Your consistency in failure is almost impressive.",
            listOf(task(true), task(false)) to "You finished 1 out of 2 tasks. Better than usual, which is a low bar."
        ).forEach { (tasks, verdict) ->
            viewModel.exportReflectionToPdf("2026-12-11", tasks)
            // Looks for the sentence as a PDF text operand, in parentheses and followed by Tj, not
            // merely anywhere in the file.
            assertTrue(verdict, "($verdict) Tj" in pdfText())
        }
    }
}
