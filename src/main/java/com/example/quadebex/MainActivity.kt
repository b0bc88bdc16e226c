/*
 * Stores the application context in two global slots, then builds one dependency graph inside
 * composition and passes it to App. The graph runs from a Room task DAO, DataStore-backed settings
 * and a Supabase client, through an auth manager shared by the remote repository, to a
 * TaskViewModel. The view model also gets a callback that schedules reminders with the application
 * context.
 */
package com.example.quadebex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import com.example.quadebex.data.SettingsRepository
import com.example.quadebex.data.RemoteTaskRepository
import com.example.quadebex.data.appContext
import com.example.quadebex.data.createDataStore
import com.example.quadebex.data.getDatabaseBuilder
import com.example.quadebex.data.getRoomDatabase
import com.example.quadebex.data.supabase
import com.example.quadebex.data.auth.SupabaseAuthManager
import com.example.quadebex.viewmodel.TaskViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Both context assignments run before setContent, so they are set when the remembered
        // block first executes.
        appContext = applicationContext
        com.russhwolf.settings.appContext = applicationContext

        
        setContent {
            // remember builds the graph once per composition, so recompositions reuse it; a
            // recreated activity builds it again.
            val viewModel = remember {
                val db = getRoomDatabase(getDatabaseBuilder())
                val dao = db.taskDao()
                val dataStore = createDataStore(applicationContext)
                val repository = SettingsRepository(dataStore)
                val supabaseClient = supabase
                val authManager = SupabaseAuthManager(supabaseClient)
                val remoteRepository = RemoteTaskRepository(supabaseClient, authManager)
                // Each value the view model passes to this lambda is forwarded to
                // scheduleReminder.
                TaskViewModel(dao, repository, remoteRepository, authManager) { scheduleReminder(applicationContext, it) }
            }
            App(viewModel)
        }
    }
}
