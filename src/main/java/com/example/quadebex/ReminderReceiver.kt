/*
 * Posts the reminder notification and keeps the reminder alarm going. scheduleReminder arms one
 * alarm for the time ReminderLogic gives, or cancels it. When that alarm fires, the receiver posts
 * a notification that opens MainActivity. It then calls scheduleReminder again with the settings
 * read from the DataStore, so each firing arms the next.
 */
package com.example.quadebex

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.example.quadebex.data.ReminderSettings
import com.example.quadebex.data.SettingsRepository
import com.example.quadebex.data.SnarkProvider
import com.example.quadebex.data.createDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone

private const val CHANNEL_ID = "reminders"

/** Fires at the time ReminderLogic chose: posts a reminder, then arms the next one from the stored settings. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not make a second one, so this is done
        // on every broadcast.
        notifications.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(SnarkProvider.reminderMessages.random())
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A fixed id, so a new reminder replaces one still showing.
        notifications.notify(1, notification)
        // runBlocking holds the receiver until the first stored settings value is read.
        scheduleReminder(context, runBlocking { SettingsRepository(createDataStore(context)).reminderSettings.first() })
    }
}

/** Arms the reminder alarm at the next time the settings ask for, or cancels it when there is none. */
fun scheduleReminder(context: Context, settings: ReminderSettings) {
    val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, ReminderReceiver::class.java)
    // Same request code and target each time, so this PendingIntent matches the one armed before,
    // and cancel or set acts on that alarm rather than adding a second.
    val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val triggerAt = ReminderLogic.getNextTriggerMillis(settings, Clock.System.now(), TimeZone.currentSystemDefault())
    if (triggerAt == null) alarms.cancel(pending) else alarms.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
}
