/*
 * StateFlow that wraps every value in a new Box, so setting a value equal to the current one still
 * emits. MutableStateFlow compares the boxes by equals, and Box keeps identity equality.
 */
package com.lorrerio.restlibrary.communications

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ReferenceStateFlow<T>(initialValue: T) : StateFlow<T> {
    private val _state = MutableStateFlow(Box(initialValue))

    override val value: T
        get() = _state.value.value

    fun set(value: T) {
        _state.value = Box(value)
    }

    override val replayCache: List<T>
        get() = listOf(value) // Return the current value

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        _state.collect { box ->
            collector.emit(box.value) // Emit unwrapped value
        }
    }

    private class Box<T>(val value: T)
}
