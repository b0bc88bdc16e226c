/*
 * Stores reminder settings in a Preferences DataStore and exposes them as a flow of
 * ReminderSettings. Reads fill defaults for missing keys, and each write replaces all three keys
 * together. The days list is saved as one comma-joined string of booleans and parsed back by
 * splitting.
 */
package com.example.quadebex.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val dataStore: DataStore<Preferences>) {

    private val ENABLED_KEY = booleanPreferencesKey("reminder_enabled")
    private val TIME_KEY = stringPreferencesKey("reminder_time")
    private val DAYS_KEY = stringPreferencesKey("reminder_days") // Comma-separated booleans

    val reminderSettings: Flow<ReminderSettings> = dataStore.data.map { preferences ->
        val enabled = preferences[ENABLED_KEY] ?: false
        val time = preferences[TIME_KEY] ?: "09:00"
        val daysString = preferences[DAYS_KEY] ?: "true,true,true,true,true,true,true"
        // A missing key yields seven true entries; any token other than "true" (case ignored)
        // becomes false.
        val days = daysString.split(",").map { it.toBoolean() }
        ReminderSettings(enabled, time, days)
    }

    suspend fun updateSettings(settings: ReminderSettings) {
        // The three keys are written in one atomic edit, so collectors never see a partly updated
        // setting.
        dataStore.edit { preferences ->
            preferences[ENABLED_KEY] = settings.isEnabled
            preferences[TIME_KEY] = settings.time
            preferences[DAYS_KEY] = settings.days.joinToString(",")
        }
    }
}
