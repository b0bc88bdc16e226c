/*
 * Given a selected date and the system's today, picks which day query to run and forwards every
 * list that query emits.
 */
package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.datetime.LocalDate

class TasksForDayTransform(
    private val viewModel: TaskViewModel
) : suspend (FlowCollector<List<TaskEntity>>, Pair<LocalDate, LocalDate>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<TaskEntity>>,
        dates: Pair<LocalDate, LocalDate>
    ) {
        val (selectedDate, systemToday) = dates
        // Dates compare by value; toString yields the ISO yyyy-MM-dd form the query receives.
        val flow: Flow<List<TaskEntity>> = if (selectedDate == systemToday) {
            // Viewing today — overdue tasks are included
            viewModel.dao.getTasksForDayWithOverdue(selectedDate.toString())
        } else {
            viewModel.dao.getTasksForDay(selectedDate.toString())
        }
        // emitAll suspends for as long as the chosen query flow keeps emitting.
        collector.emitAll(flow)
    }
}
