package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity

// Sort key: tasks without a rank sort last.
internal object RankSortKey : (TaskEntity) -> Comparable<*> {
    /**
     * Int.MAX_VALUE puts unranked tasks after every ranked task with the same quadrant and colour.
     */
    override fun invoke(t: TaskEntity): Comparable<*> = t.rank ?: Int.MAX_VALUE
}
