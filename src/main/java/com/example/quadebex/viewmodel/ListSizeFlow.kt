package com.example.quadebex.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the size of each list from the upstream flow.
class ListSizeFlow(
    private val upstream: Flow<List<*>>
) : Flow<Int> {

    /**
     * Emits one Int per upstream list, in order. An empty list gives 0, and repeated sizes are
     * emitted again.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { list ->
            collector.emit(list.size)
        }
    }
}
