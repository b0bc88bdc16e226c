/*
 * Submits the auth form as a suspend function over shared Compose state. It turns on loading and
 * clears the message, calls sign-up or sign-in as isSignUp says, writes any outcome text into
 * message and then turns loading off.
 */
package com.example.quadebex

import androidx.compose.runtime.MutableState
import com.example.quadebex.data.auth.SignUpResult
import com.example.quadebex.data.auth.SupabaseAuthManager
import kotlinx.coroutines.CoroutineScope

// Submits the auth form: signs up or signs in depending on the current mode.
internal class AuthScreenSubmitClosure(
    private val authManager: SupabaseAuthManager,
    private val isLoading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val isSignUp: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isLoading.value = true
        message.value = null
        if (isSignUp.value) {
            val result = authManager.signUp(email.value, password.value)
            when (result) {
                is SignUpResult.Success -> {
                    // A successful sign-up with no session is treated as waiting for email
                    // confirmation, and the form switches to sign-in mode; with a session no
                    // message is set.
                    if (result.session == null) {
                        message.value = "Account created. Check your email to confirm, then sign in."
                        isSignUp.value = false
                    }
                }
                is SignUpResult.Error -> message.value = result.message
            }
        } else {
            // Only failure is handled, and a fixed text is used when the exception has no message.
            authManager.signIn(email.value, password.value)
                .onFailure { message.value = it.message ?: "Sign in failed" }
        }
        isLoading.value = false
    }
}
