/*
 * Wraps an upstream task-list flow and re-emits each list it produces as a new sorted copy,
 * compared key by key in the order given.
 */
package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits each upstream task list sorted by quadrant, then colour, then rank. */
class SortedTasksFlow(
    private val upstream: Flow<List<TaskEntity>>
) : Flow<List<TaskEntity>> {
    override suspend fun collect(collector: FlowCollector<List<TaskEntity>>) {
        // Each collection starts its own upstream collection; sortedWith is stable, so tasks that
        // tie on all three keys keep upstream order.
        upstream.collect { tasks ->
            collector.emit(
                tasks.sortedWith(
                    compareBy(
                        QuadrantSortKey,
                        ColorSortKey,
                        RankSortKey
                    )
                )
            )
        }
    }
}
