/*
 * The end of an update download: success, or the error that stopped it.
 */
package com.lorrerio.restlibrary.utils.updater

interface GenericCallback {
    fun onSuccess()
    fun onError(errorMessage: String?)
}
