package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity
import kotlinx.coroutines.CoroutineScope

/** Moves a task to a different priority quadrant and syncs it to the remote repository. */
internal class TaskViewModelSetQuadrantClosure(
    private val task: TaskEntity,
    private val quadrant: Int,
    private val viewModel: TaskViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val updatedTask = task.copy(quadrant = quadrant, synced = false)
        viewModel.dao.update(updatedTask)
        val result = viewModel.remoteRepository.syncTask(updatedTask)
        if (result.isSuccess) {
            viewModel.dao.update(updatedTask.copy(synced = true))
        }
    }
}
