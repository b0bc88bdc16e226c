/*
 * Pairs a selected date with a system date through a suspending two-argument function object.
 */
package com.example.quadebex.viewmodel

import kotlinx.datetime.LocalDate

internal class TaskViewModelTasksClosure : suspend (LocalDate, LocalDate) -> Pair<LocalDate, LocalDate> {
    /**
     * The selected date comes first and the system date second, both unchanged.
     */
    override suspend fun invoke(
        selectedDate: LocalDate,
        systemToday: LocalDate
    ): Pair<LocalDate, LocalDate> = selectedDate to systemToday
}
