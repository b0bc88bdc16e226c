package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity

// Sort key: tasks without a color fall back to 3.
internal object ColorSortKey : (TaskEntity) -> Comparable<*> {
    /**
     * A missing colour compares equal to colour 3.
     */
    override fun invoke(t: TaskEntity): Comparable<*> = t.color ?: 3
}
