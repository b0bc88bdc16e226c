package com.example.quadebex.viewmodel

/** Returns true when ranking is forced: always once the unranked pool reaches 20 tasks,
 *  otherwise only when there are unranked tasks and ranking was triggered. */
internal class TaskViewModelIsRankingForcedClosure : suspend (Boolean, Int) -> Boolean {
    /**
     * For example, 20 unranked tasks force ranking without a trigger, 5 need the trigger, and 0
     * never force it.
     */
    override suspend fun invoke(wasTriggered: Boolean, unrankedCount: Int): Boolean =
        unrankedCount >= 20 || (unrankedCount != 0 && wasTriggered)
}
