/*
 * Draws the app's screens from TaskViewModel state. App shows the sign-in screen while there is no
 * session. Once there is one, it starts a sync and shows either the sorting screen or the day
 * screen, as isRankingForced says. Every screen reads view model flows with collectAsState and
 * hands each click back to a view model method, so only drafts, the editing flag and the open menu
 * or reminder dialog live in local remember state. Quadrants go to the view model as 1 to 4, and
 * colours as indexes into taskColors.
 */
package com.example.quadebex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.quadebex.data.TaskEntity
import com.example.quadebex.viewmodel.TaskViewModel

/** Quadrant names, for quadrants 1 to 4. */
val quadrantLabels = listOf("TODAY", "SCHEDULE", "DELEGATE", "KILL")

/** The three task colours, stored as 0, 1 and 2. */
val taskColors = listOf(Color(0xFFE53935), Color(0xFFFFB300), Color(0xFF43A047))

@Composable
fun App(viewModel: TaskViewModel) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            val session by viewModel.authManager.session.collectAsState()
            val userId = session?.user?.id
            if (session == null) {
                AuthScreen(viewModel.authManager)
            } else {
                // Keyed on the user id, so a sync runs when a session first appears and again if
                // the signed-in user changes, not on every recomposition; it sits in the signed-in
                // branch, so nothing syncs while signed out.
                LaunchedEffect(userId) { viewModel.syncWithRemote() }
                val isRankingForced by viewModel.isRankingForced.collectAsState()
                if (isRankingForced) SortScreen(viewModel) else DayScreen(viewModel)
            }
        }
    }
}

@Composable
fun SortScreen(viewModel: TaskViewModel) {
    val tasks by viewModel.allUnorganizedTasks.collectAsState()
    Column(Modifier.padding(16.dp)) {
        Text("Sort your tasks", style = MaterialTheme.typography.headlineSmall)
        LazyColumn {
            // Keying rows on the task id keeps each row's state with its task when the list
            // changes.
            items(tasks, key = { it.id }) { task ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(task.title)
                    Row {
                        // Button index 0 to 3 becomes quadrant 1 to 4, so TODAY sets 1 and KILL
                        // sets 4.
                        quadrantLabels.forEachIndexed { index, label ->
                            TextButton(onClick = { viewModel.setQuadrant(task, index + 1) }) { Text(label) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun DayScreen(viewModel: TaskViewModel) {
    val date by viewModel.currentDate.collectAsState()
    val tasks by viewModel.tasks.collectAsState()
    val snark by viewModel.snarkEvent.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val showReflection by viewModel.showReflection.collectAsState()
    var showReminders by remember { mutableStateOf(false) }
    var newTitle by remember { mutableStateOf("") }
    // Null means no colour; otherwise it is an index into taskColors, 0 to 2.
    var newColor by remember { mutableStateOf<Int?>(null) }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(verticalArrangement = Arrangement.Center) {
            TextButton(onClick = viewModel::prevDay) { Text("Previous day") }
            Text(date.toString(), Modifier.align(Alignment.CenterVertically))
            TextButton(onClick = viewModel::nextDay) { Text("Next day") }
            TextButton(onClick = viewModel::goToToday) { Text("Today") }
        }
        FlowRow {
            // Disabled while a sync runs, so a second tap cannot start another one on top of it.
            TextButton(onClick = viewModel::syncWithRemote, enabled = !isSyncing) { Text(if (isSyncing) "Syncing..." else "Sync") }
            TextButton(onClick = { showReminders = true }) { Text("Reminders") }
            TextButton(onClick = viewModel::openReflection) { Text("Reflection") }
            TextButton(onClick = viewModel::signOut) { Text("Sign out") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(newTitle, { newTitle = it }, label = { Text("New task") }, singleLine = true, modifier = Modifier.weight(1f))
            // Each swatch toggles: with colour 1 chosen, a tap on swatch 1 gives null and a tap on
            // swatch 2 gives 2; the chosen one gets a 3 dp black border.
            taskColors.forEachIndexed { index, color ->
                Box(
                    Modifier.size(24.dp).background(color)
                        .border(if (newColor == index) 3.dp else 0.dp, Color.Black)
                        .clickable { newColor = if (newColor == index) null else index }
                        .semantics { contentDescription = "Colour ${index + 1}" }
                )
            }
            // The title field is emptied after every Add, while the chosen colour stays for the
            // next task; what happens to a blank title is left to addTask.
            Button(onClick = { viewModel.addTask(newTitle, newColor); newTitle = "" }) { Text("Add") }
        }
        snark?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn {
            // The list size is passed down so each row's menu can offer one rank per task.
            items(tasks, key = { it.id }) { task -> TaskRow(viewModel, task, tasks.size) }
        }
    }
    // The dialogs sit outside the Column: the reminder dialog opens and closes by local state, the
    // reflection dialog by the view model's showReflection flag.
    if (showReminders) ReminderDialog(viewModel) { showReminders = false }
    if (showReflection) ReflectionDialog(viewModel, date.toString(), tasks)
}

@Composable
fun TaskRow(viewModel: TaskViewModel, task: TaskEntity, listSize: Int) {
    var editing by remember { mutableStateOf(false) }
    // Keyed on the stored title, so the draft resets to the new title whenever the task's title
    // changes, for example after Save or a sync.
    var title by remember(task.title) { mutableStateOf(task.title) }
    var menuOpen by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = task.done, onCheckedChange = { viewModel.toggleDone(task) })
        // A task without a colour draws a transparent square, so the titles stay lined up.
        Box(Modifier.size(12.dp).background(task.color?.let { taskColors[it] } ?: Color.Transparent))
        if (editing) {
            OutlinedTextField(title, { title = it }, singleLine = true, modifier = Modifier.weight(1f))
            // Save writes the draft through the view model and leaves edit mode; tapping the title
            // is the only way into editing, and there is no cancel.
            TextButton(onClick = { viewModel.updateTaskTitle(task, title); editing = false }) { Text("Save") }
        } else {
            Text(task.title, Modifier.weight(1f).padding(start = 8.dp).clickable { editing = true })
        }
        // Quadrant 2 shows SCHEDULE; a null quadrant, or one outside 1 to 4 that getOrNull turns
        // into null, shows an empty label.
        Text(task.quadrant?.let { quadrantLabels.getOrNull(it - 1) } ?: "")
        Box {
            TextButton(onClick = { menuOpen = true }) { Text("⋮") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                quadrantLabels.forEachIndexed { index, label ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { viewModel.setQuadrant(task, index + 1); menuOpen = false })
                }
                // One entry per task in the list: with 3 tasks the menu offers Rank 1 to Rank 3.
                for (rank in 1..listSize) {
                    DropdownMenuItem(text = { Text("Rank $rank") }, onClick = { viewModel.setRank(task, rank); menuOpen = false })
                }
                DropdownMenuItem(text = { Text("Delete") }, onClick = { viewModel.delete(task); menuOpen = false })
            }
        }
    }
}
