package com.example.quadebex.data.auth

import io.github.jan.supabase.auth.user.UserSession

/**
 * Sealed class representing the result of a sign-up attempt.
 * 
 * Uses sealed class for exhaustive when expressions and type safety.
 * 
 * @property Success Account created successfully, with the current session if one exists
 * @property Error Sign-up failed with error message
 */
sealed class SignUpResult {
    data class Success(val session: UserSession?) : SignUpResult()
    data class Error(val message: String) : SignUpResult()
}
