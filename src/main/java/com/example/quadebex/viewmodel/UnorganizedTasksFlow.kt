package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits only the tasks that have not been placed in a quadrant yet. */
class UnorganizedTasksFlow(
    private val upstream: Flow<List<TaskEntity>>
) : Flow<List<TaskEntity>> {
    /**
     * Keeps upstream order. Any task with a quadrant value is dropped, and an empty list still
     * emits an empty list.
     */
    override suspend fun collect(collector: FlowCollector<List<TaskEntity>>) {
        upstream.collect { all ->
            collector.emit(all.filter { task -> task.quadrant == null })
        }
    }
}
