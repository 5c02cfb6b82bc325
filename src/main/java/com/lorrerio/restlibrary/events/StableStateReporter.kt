/*
 * Debounces a string state and posts it only after it has held for delayMs and differs from the
 * last value committed to the store. Each report cancels any pending task. A value equal to the
 * stored one just drops the pending change, so flipping from a stored true to false and back
 * within the delay posts nothing. A task checks that it is still the pending one, so a cancelled
 * task that runs anyway does nothing. A zero or negative delay commits at once.
 */
package com.lorrerio.restlibrary.events

class StableStateReporter<P>(
    private val store: Store,
    private val key: String,
    private val delayMs: Long,
    private val scheduler: Scheduler,
    private val capture: (value: String) -> P,
    private val post: (payload: P) -> Unit,
) {

    interface Store {
        fun get(key: String): String?
        fun put(key: String, value: String)
    }

    interface Scheduler {
        fun schedule(delayMs: Long, task: Runnable)
        fun cancel(task: Runnable)
    }

    private var pendingTask: Runnable? = null
    private var pendingValue: String? = null

    @Synchronized
    fun report(value: String) {
        if (value == pendingValue) return
        cancelPending()
        if (value == store.get(key)) return
        val payload = capture(value)
        if (delayMs <= 0) {
            commit(value, payload)
            return
        }
        val task = object : Runnable {
            override fun run() = synchronized(this@StableStateReporter) {
                if (pendingTask === this) {
                    pendingTask = null
                    pendingValue = null
                    commit(value, payload)
                }
            }
        }
        pendingValue = value
        pendingTask = task
        scheduler.schedule(delayMs, task)
    }

    @Synchronized
    fun lastReported(): String? = store.get(key)

    private fun cancelPending() {
        pendingTask?.let(scheduler::cancel)
        pendingTask = null
        pendingValue = null
    }

    private fun commit(value: String, payload: P) {
        store.put(key, value)
        post(payload)
    }
}
