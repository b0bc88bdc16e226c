package com.example.quadebex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test suite): the Supabase stand-in from stubs/ on 127.0.0.1,
 * and MainActivity under Robolectric pointed at it. Prints the first screen and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val app = AppTestRule()
    private val compose get() = app.compose

    @Test
    fun start() {
        // Lets the first composition and its pending work settle, so the printed tree and the
        // screenshot show a finished first screen.
        compose.waitForIdle()
        println("Supabase stand-in: ${TestBackend.stub.url}")
        println(compose.onRoot().printToString())
        // The path is relative to the working directory, and target must already exist or opening
        // the stream throws.
        val file = File("target/start-screen.png")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // PNG is lossless, so Android ignores the quality argument here.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
