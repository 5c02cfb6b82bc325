/*
 * Extension functions that collect a Flow, skip null values and pass each remaining value to a
 * callback on the main thread. observe is bound to the owner's lifecycle scope, while the other
 * two run on a shared process-wide scope, so their returned Job is the handle for stopping them.
 */
package com.lorrerio.restlibrary.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

fun <T : Any> Flow<T?>.observe(owner: LifecycleOwner, action: (T) -> Unit): Job  {

    return owner.lifecycleScope.launch(Dispatchers.Main) {
        filterNotNull()
            .collectLatest {
                // withStarted waits until the owner is at least STARTED; meanwhile collectLatest
                // drops an older pending value when a newer one arrives.
                owner.lifecycle.withStarted {
                    action.invoke(it)
                }
            }
    }
}
/**
 * Scope globale usato per le osservazioni non legate a un Lifecycle.
 */
private val processScope = MainScope()
fun <T : Any> Flow<T?>.observeForever(action: (T) -> Unit): Job  {

    return processScope.launch {
        filterNotNull()
            .collect {
                  action.invoke(it)
            }
    }
}


fun <T : Any> Flow<T?>.observeFirst(predicate: (T)->Boolean={true}, action: (T) -> Unit): Job {
    return this.let {
        processScope.launch {
            // first stops collecting after the first non-null value that passes predicate; it
            // throws if the flow completes with no match.
            val response = it.filterNotNull().first { predicate(it) }
            action.invoke(response)
        }
    }
}
