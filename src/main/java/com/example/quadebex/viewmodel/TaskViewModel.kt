/*
 * Keeps the screen state for a day-by-day task list that is stored through a local DAO and copied
 * to a remote repository. Each edit is written locally with synced set to false, then pushed, then
 * marked synced only if the push succeeds. syncWithRemote later pushes what is still unsynced and
 * merges remote data back in. The viewed day lives in _currentDate, while a live clock flow tracks
 * the real date. Short snark messages, a reflection flag and a PDF export sit on top of the task
 * state.
 */
package com.example.quadebex.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.quadebex.data.ReminderSettings
import com.example.quadebex.data.RemoteTaskRepository
import com.example.quadebex.data.SettingsRepository
import com.example.quadebex.data.SnarkProvider
import com.example.quadebex.data.TaskDao
import com.example.quadebex.data.TaskEntity
import com.example.quadebex.data.auth.SupabaseAuthManager
import com.example.quadebex.pdfGenerator
import com.example.quadebex.randomUUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

class TaskViewModel(
    internal val dao: TaskDao,
    private val settingsRepository: SettingsRepository,
    internal val remoteRepository: RemoteTaskRepository,
    val authManager: SupabaseAuthManager,
    private val onSettingsChanged: (ReminderSettings) -> Unit = {}
) : ViewModel() {

    // The day being viewed; nextDay, prevDay and goToToday move it, and addTask files new tasks
    // under it.
    private val _currentDate = MutableStateFlow(currentSystemDate())
    val currentDate: StateFlow<LocalDate> = _currentDate.asStateFlow()

    // Holds one message at a time, with null meaning none is shown; triggerSnark clears it after
    // three seconds.
    private val _snarkEvent = MutableStateFlow<String?>(null)
    val snarkEvent: StateFlow<String?> = _snarkEvent.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _showReflection = MutableStateFlow(false)
    val showReflection: StateFlow<Boolean> = _showReflection.asStateFlow()

    // Ids of tasks deleted here whose remote delete failed; each sync tries them again
    private val pendingDeletes = mutableSetOf<String>()

    // Set while reminder settings saved here have not reached the remote; sync then pushes them instead of fetching
    private var settingsUnsynced = false

    // WhileSubscribed(5000) keeps collecting for five seconds after the last subscriber leaves;
    // ReminderSettings() is shown until the repository emits.
    val reminderSettings: StateFlow<ReminderSettings> = settingsRepository.reminderSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ReminderSettings())

    // Reads the clock every 60 seconds, and distinctUntilChanged passes on only a changed date, so
    // listeners react within about a minute of local midnight rather than on every tick.
    private val liveTodayFlow: Flow<LocalDate> = flow {
        while (true) {
            emit(currentSystemDate())
            delay(60_000L)
        }
    }.distinctUntilChanged()

    // transformLatest cancels the work for the previous date pair whenever the viewed or the live
    // date changes.
    @OptIn(ExperimentalCoroutinesApi::class)
    val tasks: StateFlow<List<TaskEntity>> = SortedTasksFlow(
        combine(_currentDate, liveTodayFlow, TaskViewModelTasksClosure())
            .transformLatest(TasksForDayTransform(this))
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allUnorganizedTasks: StateFlow<List<TaskEntity>> = UnorganizedTasksFlow(dao.getAllUncompletedTasks())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // scan starts from false and folds each emitted list size through the closure.
    val isRankingForced: StateFlow<Boolean> = ListSizeFlow(allUnorganizedTasks)
        .scan(false, TaskViewModelIsRankingForcedClosure())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Uses the device's current time zone, so the day boundary is local midnight.
    private fun currentSystemDate(): LocalDate {
        return Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    }

    private fun triggerSnark(message: String) {
        _snarkEvent.value = message
        // The clear only runs if the message is still unchanged: A set at 0s and B at 2s leaves B
        // in place at 3s, and B's own timer clears it at 5s.
        viewModelScope.launch {
            delay(3000)
            if (_snarkEvent.value == message) {
                _snarkEvent.value = null
            }
        }
    }

    // The finally block resets _isSyncing even when a step throws.
    fun syncWithRemote() {
        viewModelScope.launch {
            _isSyncing.value = true
            try {
                // 1. Push unsynced local tasks and deletes to remote
                pendingDeletes.toList().forEach { if (remoteRepository.deleteTask(it).isSuccess) pendingDeletes -= it }
                val unsyncedTasks = dao.getUnsyncedTasks()
                unsyncedTasks.forEach { task ->
                    val result = remoteRepository.syncTask(task)
                    if (result.isSuccess) {
                        dao.update(task.copy(synced = true))
                    }
                }

                // 2. Fetch remote tasks and merge into local, keeping local changes not pushed yet
                val remoteTasks = remoteRepository.fetchAllTasks()
                // This is read again after the push, so it protects only tasks whose push failed;
                // otherwise their remote copies would overwrite local edits.
                val unsyncedIds = dao.getUnsyncedTasks().map { it.id }
                // An empty remote list skips the insert, and local tasks missing on the remote are
                // never removed here.
                if (remoteTasks.isNotEmpty()) {
                    dao.insertAll(remoteTasks.filter { it.id !in unsyncedIds && it.id !in pendingDeletes })
                }

                // 3. Push local settings not pushed yet, else fetch remote settings
                if (settingsUnsynced) {
                    // The flag stays set on failure, so the next sync tries to push again rather
                    // than overwrite local settings with remote ones.
                    settingsUnsynced = remoteRepository.syncSettings(settingsRepository.reminderSettings.first()).isFailure
                } else remoteRepository.fetchSettings()?.let {
                    settingsRepository.updateSettings(it)
                    onSettingsChanged(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isSyncing.value = false
            }
        }
    }

    fun addTask(title: String, color: Int? = null) {
        // Whitespace-only titles are rejected before any coroutine starts.
        val trimmedTitle = title.trim()
        if (trimmedTitle.isEmpty()) return
        viewModelScope.launch {
            // The new task is filed under the viewed day, not necessarily today, and stays
            // unsynced until the push succeeds so syncWithRemote can retry it.
            val newTask = TaskEntity(
                id = randomUUID(),
                title = trimmedTitle,
                dayIso = _currentDate.value.toString(),
                done = false,
                color = color,
                synced = false
            )
            dao.insert(newTask)
            
            // Sync to remote
            val result = remoteRepository.syncTask(newTask)
            if (result.isSuccess) {
                dao.update(newTask.copy(synced = true))
            }
            
            // The message shows whether or not the remote push succeeded.
            triggerSnark(SnarkProvider.additionMessages.random())
        }
    }

    fun toggleDone(task: TaskEntity) {
        viewModelScope.launch {
            val today = currentSystemDate()
            val newDoneState = !task.done

            // An overdue task is moved to today only when it is marked done while today is being
            // viewed. For example, yesterday's task marked done from today's view gets today's
            // dayIso, while the same toggle from another day's view keeps its day; unmarking never
            // moves a task.
            val updatedTask = if (newDoneState && _currentDate.value == today) {
                // Parses the ISO form that addTask writes with LocalDate.toString.
                val taskDay = LocalDate.parse(task.dayIso)
                if (taskDay < today) {
                    task.copy(dayIso = today.toString(), done = newDoneState, synced = false)
                } else task.copy(done = newDoneState, synced = false)
            } else task.copy(done = newDoneState, synced = false)

            dao.update(updatedTask)
            
            // Sync to remote
            val result = remoteRepository.syncTask(updatedTask)
            if (result.isSuccess) {
                dao.update(updatedTask.copy(synced = true))
            }

            // A message appears only when a task is being completed, not when it is reopened.
            if (newDoneState) triggerSnark(SnarkProvider.completionMessages.random())
        }
    }

    fun updateTaskTitle(task: TaskEntity, newTitle: String) {
        val trimmedTitle = newTitle.trim()
        if (trimmedTitle.isEmpty()) return
        viewModelScope.launch {
            val updatedTask = task.copy(title = trimmedTitle, synced = false)
            dao.update(updatedTask)
            
            // Sync to remote
            val result = remoteRepository.syncTask(updatedTask)
            if (result.isSuccess) {
                dao.update(updatedTask.copy(synced = true))
            }
        }
    }

    fun delete(task: TaskEntity) {
        viewModelScope.launch {
            // The local row goes first so the list updates at once; a failed remote delete is kept
            // in memory for the next sync to retry.
            dao.delete(task)
            if (remoteRepository.deleteTask(task.id).isFailure) pendingDeletes += task.id
        }
    }

    fun nextDay() {
        // Changes only the viewed day; the live date flow is unaffected.
        _currentDate.value = _currentDate.value.plus(1, DateTimeUnit.DAY)
    }

    fun prevDay() {
        _currentDate.value = _currentDate.value.minus(1, DateTimeUnit.DAY)
    }

    fun goToToday() {
        _currentDate.value = currentSystemDate()
    }

    fun setQuadrant(task: TaskEntity, quadrant: Int) {
        // The work is handed to the closure together with this view model.
        viewModelScope.launch(block = TaskViewModelSetQuadrantClosure(task, quadrant, this))
    }

    fun setRank(task: TaskEntity, rank: Int) {
        viewModelScope.launch(block = TaskViewModelSetRankClosure(task, rank, this))
    }

    fun updateReminderSettings(settings: ReminderSettings) {
        viewModelScope.launch {
            settingsRepository.updateSettings(settings)
            // The local save comes first; the flag records whether the push failed, so the next
            // sync pushes instead of fetching. The callback runs whatever the remote result.
            settingsUnsynced = remoteRepository.syncSettings(settings).isFailure
            onSettingsChanged(settings)
        }
    }

    fun signOut() {
        viewModelScope.launch {
            authManager.signOut()
            // Retry state is dropped along with the local tasks, so the next sync pushes nothing
            // from the previous session.
            pendingDeletes.clear()
            settingsUnsynced = false
            dao.deleteAll() // Clear local data on sign out
        }
    }

    fun openReflection() {
        _showReflection.value = true
    }

    fun closeReflection() {
        _showReflection.value = false
    }

    // Runs synchronously on the caller's thread. The message is chosen in order: an empty list is
    // checked first so that 0 of 0 is not treated as all done. For example, 3 of 5 done falls
    // through to the last branch.
    fun exportReflectionToPdf(dateLabel: String, tasks: List<TaskEntity>) {
        val completedCount = tasks.count { it.done }
        val totalCount = tasks.size
        
        val snarkyMsg = when {
            totalCount == 0 -> "You did nothing because you planned nothing. Efficient."
            completedCount == totalCount -> "You actually finished everything. I suspect you cheated or the tasks were too easy."
            completedCount == 0 -> "A perfect zero. Your consistency in failure is almost impressive."
            else -> "You finished $completedCount out of $totalCount tasks. Better than usual, which is a low bar."
        }
        
        pdfGenerator.generateAndShare(dateLabel, tasks, snarkyMsg)
    }
}
