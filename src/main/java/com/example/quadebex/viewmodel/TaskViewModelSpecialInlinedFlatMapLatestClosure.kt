package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.datetime.LocalDate

class TaskViewModelSpecialInlinedFlatMapLatestClosure(
    private val viewModel: TaskViewModel
) : suspend (FlowCollector<List<TaskEntity>>, Pair<LocalDate, LocalDate>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<TaskEntity>>,
        range: Pair<LocalDate, LocalDate>
    ) {
        val (rangeStart, rangeEnd) = range
        val flow: Flow<List<TaskEntity>> = if (rangeStart == rangeEnd) {
            // Single day — overdue tasks are included
            viewModel.dao.getTasksForDayWithOverdue(rangeStart.toString())
        } else {
            viewModel.dao.getTasksForDay(rangeStart.toString())
        }
        collector.emitAll(flow)
    }
}
