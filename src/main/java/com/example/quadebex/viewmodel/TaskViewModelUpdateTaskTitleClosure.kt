package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity
import kotlinx.coroutines.CoroutineScope

// Saves the new title locally, then marks the task synced once the remote sync succeeds.
internal class TaskViewModelUpdateTaskTitleClosure(
    private val task: TaskEntity,
    private val trimmed: String,
    private val viewModel: TaskViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val updatedTask = task.copy(title = trimmed, synced = false)
        viewModel.dao.update(updatedTask)
        val result = viewModel.remoteRepository.syncTask(updatedTask)
        if (result.isSuccess) {
            viewModel.dao.update(updatedTask.copy(synced = true))
        }
    }
}
