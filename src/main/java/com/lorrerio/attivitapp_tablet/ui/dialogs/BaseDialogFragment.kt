/*
 * Wraps a dialog's root view in a touch listener that reports each ACTION_DOWN to the host
 * activity's onUserInteraction and returns false, so the touch still gets its normal handling.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AppCompatDialogFragment

import com.lorrerio.restlibrary.utils.Logger

open class BaseDialogFragment : AppCompatDialogFragment() {

    fun onCreateView(v: View): View {
        v.setOnTouchListener { v, event ->
            Logger.info("setOnTouchListener motionEvent.getAction() =" + event.action)
            if (event.action == MotionEvent.ACTION_DOWN) {
                requireActivity().onUserInteraction()
            }
            false
        }
        return v
    }
}
