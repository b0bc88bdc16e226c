package com.example.quadebex

import androidx.test.core.app.ApplicationProvider
import com.example.quadebex.data.supabase
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import stubs.SupabaseStub

/** One Supabase stand-in for the whole run: the app's client reads its URL once, from quadebex.supabase.url. */
object TestBackend {
    val stub: SupabaseStub = SupabaseStub().start().also { System.setProperty("quadebex.supabase.url", it.url) }

    /** Starts the stand-in and drops the session an earlier test left in the app's client. */
    fun reset() {
        stub
        com.russhwolf.settings.appContext = ApplicationProvider.getApplicationContext()
        runBlocking { supabase.auth.clearSession() }
    }
}
