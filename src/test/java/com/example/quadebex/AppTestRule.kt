package com.example.quadebex

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import java.util.UUID

/** MainActivity under Robolectric against the Supabase stand-in, with a fresh session and the steps the screen tests share. */
class AppTestRule(
    val compose: AndroidComposeTestRule<*, MainActivity> = createAndroidComposeRule<MainActivity>()
) : TestRule by RuleChain.outerRule(object : ExternalResource() {
    /**
     * The backend is reset outside the compose rule, so it is clean before MainActivity starts.
     */
    override fun before() = TestBackend.reset()
}).around(compose) {
    // A new address per rule instance, so sign-ups in different tests never collide.
    val email = "user-${UUID.randomUUID()}@example.com"

    /** Waits for work that ends on the main looper (view model coroutines after I/O), idling it in between. */
    fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 s. Compose is idled before each check, so the condition
        // sees settled UI.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Condition not met in 10 s" }
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String, substring: Boolean = false) = waitFor {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    // Types without clearing, so text is appended to whatever the fields already hold.
    fun submit(button: String, password: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText(button).performClick()
    }

    /** Signs up and in through the auth screen, as a user does; ends on the day screen. */
    fun signUpAndIn() {
        compose.onNodeWithText("Create an account").performClick()
        submit("Sign up", "secret123")
        // The backend gives no session on sign-up, so the confirmation shows and the form switches
        // to sign-in.
        waitForText("Check your email", substring = true)
        // Cleared so the second submit does not append to the first entry.
        compose.onNodeWithText("Email").performTextClearance()
        compose.onNodeWithText("Password").performTextClearance()
        submit("Sign in", "secret123")
        waitForText("Next day")
    }

    fun addTask(title: String, shown: Boolean = true) {
        compose.onNodeWithText("New task").performTextInput(title)
        compose.onNodeWithText("Add").performClick()
        // shown = false skips the wait, for titles that are not expected on screen.
        if (shown) waitForText(title)
    }
}
