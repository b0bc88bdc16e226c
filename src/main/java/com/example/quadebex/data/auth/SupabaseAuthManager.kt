package com.example.quadebex.data.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Supabase authentication manager for user authentication.
 * 
 * Provides email/password authentication, session management, and user info retrieval
 * using the Supabase Auth client library.
 */
class SupabaseAuthManager(
    private val supabase: SupabaseClient
) {
    // Scope for background coroutines
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Seeded with any restored session so collectors see a value before the first status event.
     */
    private val _session = MutableStateFlow<UserSession?>(supabase.auth.currentSessionOrNull())

    val session: StateFlow<UserSession?> = _session.asStateFlow()

    init {
        // The emitted status is ignored; each change just re-reads the client's current session,
        // so sign-in, refresh and sign-out all reach session.
        supabase.auth.sessionStatus
            .onEach { _: SessionStatus ->
                // Update session state when auth status changes
                _session.value = supabase.auth.currentSessionOrNull()
            }.launchIn(scope)
    }

    /**
     * Signs in with email and password.
     * 
     * @param email User's email address
     * @param password User's password
     * @return Result containing UserSession on success, or exception on failure
     */
    suspend fun signIn(email: String, password: String): Result<UserSession> = runCatching {
        supabase.auth.signInWith(Email) {
            this.email = email.trim()
            // Only the email is trimmed; the password is passed exactly as typed.
            this.password = password
        }
        // A missing session after sign-in becomes a failed Result instead of a null.
        supabase.auth.currentSessionOrNull() ?: error("No session returned")
    }

    /**
     * Signs up with email and password.
     * 
     * Note: The returned session may be null if no session exists after sign-up.
     * 
     * @param email User's email address
     * @param password User's password
     * @return SignUpResult indicating success/failure and optional session
    */
    suspend fun signUp(
        email: String,
        password: String
    ): SignUpResult {
        return try {
            supabase.auth.signUpWith(Email) {
                this.email = email.trim()
                this.password = password
            }
            val session = supabase.auth.currentSessionOrNull()
            // A null session still counts as Success, so success here does not mean signed in.
            SignUpResult.Success(session)
        } catch (e: Exception) {
            // Unlike signIn, the exception is reduced to its message.
            SignUpResult.Error(e.message ?: "Unknown error during sign up")
        }
    }

    /**
     * Refreshes the current authentication session.
     * 
     * @return Result containing the current UserSession on success, or exception on failure
     */
    suspend fun refreshSession(): Result<UserSession> = runCatching {
        supabase.auth.refreshCurrentSession()
        supabase.auth.currentSessionOrNull() ?: error("Session refresh failed")
    }

    /**
     * Signs out the current user.
     * Clears the session from this manager, and from the client when the server cannot be reached.
     */
    suspend fun signOut() {
        try {
            supabase.auth.signOut()
        } catch (e: Exception) {
            e.printStackTrace()
            // If the server sign-out throws, the local session is still cleared so the user is
            // never left signed in on this device.
            supabase.auth.clearSession()
        } finally {
            // Runs on every path so session reads null at once, without waiting for the status
            // flow to re-emit.
            _session.value = null
        }
    }

    /**
     * Gets the current user's ID.
     * 
     * @return User ID as String, or null if not authenticated
     */
    fun getUserId(): String? {
        return _session.value?.user?.id
    }

    /**
     * Gets the current user's email address.
     * 
     * @return User's email as String, or null if not authenticated
     */
    fun getEmail(): String? {
        return _session.value?.user?.email
    }
    
    /**
     * Requires that a user is authenticated and returns their ID.
     * 
     * This is used for RLS-protected operations that require authentication.
     * 
     * @return User ID as String
     * @throws IllegalStateException if not authenticated
     */
    fun requireUserId(): String {
        return getUserId() ?: error("Not authenticated. Sign in required for RLS-protected sync.")
    }
}
