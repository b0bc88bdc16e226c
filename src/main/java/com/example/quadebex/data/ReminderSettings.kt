/*
 * Reminder choices with their defaults: off, 09:00, every day.
 */
package com.example.quadebex.data

data class ReminderSettings(
    val isEnabled: Boolean = false,
    val time: String = "09:00",        // HH:mm
    val days: List<Boolean> = List(7) { true } // Monday first
)
