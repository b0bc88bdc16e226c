package com.example.quadebex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

// DataStore allows one instance per file in a process; the activity may ask again when it is recreated.
private val dataStores = mutableMapOf<String, DataStore<Preferences>>()

fun createDataStore(context: Context): DataStore<Preferences> = synchronized(dataStores) {
    val file = File(context.filesDir, "quadebex_settings.preferences_pb")
    dataStores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create(produceFile = { file }) }
}
