package com.example.quadebex.viewmodel

import com.example.quadebex.data.TaskEntity

// Sort key: tasks without a quadrant fall back to 5.
internal object QuadrantSortKey : (TaskEntity) -> Comparable<*> {
    /**
     * A missing quadrant compares equal to 5, after quadrants 1 to 4.
     */
    override fun invoke(t: TaskEntity): Comparable<*> = t.quadrant ?: 5
}
