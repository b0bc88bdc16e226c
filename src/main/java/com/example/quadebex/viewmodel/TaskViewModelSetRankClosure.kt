package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity
import kotlinx.coroutines.CoroutineScope

/** Moves a task to an exact rank slot and syncs it to the remote repository. */
internal class TaskViewModelSetRankClosure(
    private val task: TaskEntity,
    private val rank: Int,
    private val viewModel: TaskViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val updatedTask = task.copy(rank = rank, synced = false)
        viewModel.dao.update(updatedTask)
        val result = viewModel.remoteRepository.syncTask(updatedTask)
        if (result.isSuccess) {
            viewModel.dao.update(updatedTask.copy(synced = true))
        }
    }
}
