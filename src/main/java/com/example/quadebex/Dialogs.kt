/*
 * Holds the two dialogs the day screen opens. The reminder dialog copies the stored reminder
 * settings into local state and lets the user change the switch, time and days. It writes them
 * back only on Save, so Cancel or dismissing drops the edits. The reflection dialog lists the
 * given tasks with a done count, can export them through the view model, and closes through
 * closeReflection.
 */
package com.example.quadebex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.example.quadebex.data.ReminderSettings
import com.example.quadebex.data.TaskEntity
import com.example.quadebex.viewmodel.TaskViewModel

/**
 * The order matches ReminderSettings.days, Monday first, so chip index i edits days[i].
 */
private val dayLabels = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReminderDialog(viewModel: TaskViewModel, onDismiss: () -> Unit) {
    val settings by viewModel.reminderSettings.collectAsState()
    // Keyed on the settings: they start at the defaults until the stored ones arrive.
    var enabled by remember(settings) { mutableStateOf(settings.isEnabled) }
    // A snapshot list the chips flip in place; the settings stay untouched until Save builds a new
    // ReminderSettings from it.
    val days = remember(settings) { mutableStateListOf(*settings.days.toTypedArray()) }
    // Reads the stored HH:mm text, so "09:00" gives hour 9 and minute 0.
    val (hour, minute) = settings.time.split(":").map { it.toInt() }
    val time = remember(settings) { TimePickerState(hour, minute, is24Hour = true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Reminders") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Reminders on")
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                }
                // Save reads hour and minute from this state and pads them to HH:mm, so 7 and 5
                // become "07:05".
                TimeInput(time)
                FlowRow {
                    dayLabels.forEachIndexed { index, label ->
                        FilterChip(selected = days[index], onClick = { days[index] = !days[index] }, label = { Text(label) })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.updateReminderSettings(ReminderSettings(enabled, "%02d:%02d".format(time.hour, time.minute), days.toList()))
                onDismiss()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
fun ReflectionDialog(viewModel: TaskViewModel, dateLabel: String, tasks: List<TaskEntity>) {
    AlertDialog(
        onDismissRequest = viewModel::closeReflection,
        title = { Text("Reflection: $dateLabel") },
        text = {
            Column {
                // Counts only the tasks passed in, so 2 done out of 5 shows "Done 2 of 5".
                Text("Done ${tasks.count { it.done }} of ${tasks.size}")
                tasks.forEach { Text((if (it.done) "✓ " else "○ ") + it.title) }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.exportReflectionToPdf(dateLabel, tasks) }) { Text("Export PDF") } },
        dismissButton = { TextButton(onClick = viewModel::closeReflection) { Text("Close") } }
    )
}
