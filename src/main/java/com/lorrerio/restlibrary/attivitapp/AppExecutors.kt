/*
 * Holds one shared executor that runs submitted tasks one at a time, in submission order.
 */
package com.lorrerio.restlibrary.attivitapp

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutors {
    // Executor per operazioni su singolo thread
    @get:JvmName("singleThreadExecutor")
    val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // The same executor, for the callers that ask for it through a getter.
    @JvmStatic
    fun getSingleThreadExecutor(): ExecutorService = singleThreadExecutor
}
