/*
 * Creates one shared top-level Supabase client with the auth, Postgrest and realtime plugins
 * installed.
 */
package com.example.quadebex.data

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime

/**
 * Uses the fixed host when the system property is not set.
 */
val supabaseUrl = System.getProperty("quadebex.supabase.url") ?: "https://quadebex-backend.example"
val supabaseKey = "YOUR_SUPABASE_PUBLISHABLE_KEY"

val supabase = createSupabaseClient(
    supabaseUrl = supabaseUrl,
    supabaseKey = supabaseKey
) {
    install(Auth)
    install(Postgrest)
    install(Realtime)
}
