/*
 * Shows the sign-in and sign-up form as a Compose column. The fields, the mode, the loading flag
 * and the result message are each kept in a remembered state holder. The submit button starts a
 * coroutine on the screen's composition scope and passes AuthScreenSubmitClosure the auth manager
 * and those holders, so the submitted work can read the inputs and write the loading flag and the
 * message back into the screen.
 */
package com.example.quadebex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.quadebex.data.auth.SupabaseAuthManager
import kotlinx.coroutines.launch

@Composable
fun AuthScreen(authManager: SupabaseAuthManager) {
    // These holders use remember rather than rememberSaveable, so typed values survive
    // recomposition but start empty again once the screen leaves composition.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isSignUp = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Quadebex")
        OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") }, singleLine = true)
        OutlinedTextField(
            password.value, { password.value = it }, label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation()
        )
        // The button's enabled state comes from isLoading, so while it is true a second tap cannot
        // launch an overlapping submission.
        Button(
            onClick = {
                scope.launch(block = AuthScreenSubmitClosure(authManager, isLoading, message, isSignUp, email, password))
            },
            enabled = !isLoading.value
        ) { Text(if (isSignUp.value) "Sign up" else "Sign in") }
        // Flipping isSignUp only changes the button's label and the mode the closure receives. The
        // entered email and password stay in their fields.
        TextButton(onClick = { isSignUp.value = !isSignUp.value }) {
            Text(if (isSignUp.value) "I have an account" else "Create an account")
        }
        // A null message shows nothing. Any text, such as the server's login error, appears under
        // the buttons.
        message.value?.let { Text(it) }
    }
}
