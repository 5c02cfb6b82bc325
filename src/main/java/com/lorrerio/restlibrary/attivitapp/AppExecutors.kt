/*
 * Holds one shared executor that runs submitted tasks one at a time, in submission order.
 */
package com.lorrerio.restlibrary.attivitapp

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutors {
    // Executor per operazioni su singolo thread
    val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
}
