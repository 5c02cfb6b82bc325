/*
 * Combines five status streams into one signal that fires whenever any of them reports a non-null
 * value, so a status dialog can refresh its overall view.
 */
package com.lorrerio.restlibrary.communications

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class StatusDialogViewModel : ViewModel() {

    /**
     * Null values never fire, and repeated equal values each fire again, so collectors learn only
     * that something changed, not what.
     */
    val triggerGlobalInfoUpdate: Flow<Unit> = merge(
        StatusManager.isInternetAvailable().filterNotNull().map{ Unit },
        StatusManager.isAblyConnected().filterNotNull().map{ Unit },
        StatusManager.isShopReady().filterNotNull().map{ Unit },
        StatusManager.isPaired().filterNotNull().map{ Unit },
        StatusManager.isNfc().filterNotNull().map{ Unit }
    )
}
