package com.example.quadebex

import androidx.test.core.app.ApplicationProvider
import com.example.quadebex.data.supabase
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import stubs.SupabaseStub

/** One Supabase stand-in for the whole run: the app's client reads its URL once, from quadebex.supabase.url. */
object TestBackend {
    /**
     * Set when this object is first touched. That must happen before the app's client first reads
     * the property, so touch TestBackend before supabase.
     */
    val stub: SupabaseStub = SupabaseStub().start().also { System.setProperty("quadebex.supabase.url", it.url) }

    /** Starts the stand-in, brings back what an earlier test took down and drops the session it left in the app's client. */
    fun reset() {
        stub.down = emptySet()
        com.russhwolf.settings.appContext = ApplicationProvider.getApplicationContext()
        runBlocking { supabase.auth.clearSession() }
    }
}
