package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits each upstream task list sorted by the three task selectors. */
class TaskViewModelSpecialInlinedMapClosure(
    private val upstream: Flow<List<TaskEntity>>
) : Flow<List<TaskEntity>> {
    override suspend fun collect(collector: FlowCollector<List<TaskEntity>>) {
        upstream.collect { tasks ->
            collector.emit(
                tasks.sortedWith(
                    compareBy(
                        TaskViewModelTasksClosure3x1,
                        TaskViewModelTasksClosure3x2,
                        TaskViewModelTasksClosure3x3
                    )
                )
            )
        }
    }
}
