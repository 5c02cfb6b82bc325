/*
 * Wraps the fragment container in a FrameLayout that turns raw touches into a pressed/released
 * callback. The container gets the main_fragment_view id when it is built, so fragment
 * transactions can find it by that id once this view is attached.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentContainerView
import com.lorrerio.attivitapp_tablet.R

/**
 * Host view reporting presses: press-DOWN -> onPressChanged(true); release/cancel -> onPressChanged(false).
 * Always consumes the event.
 *
 * Owns the [FragmentContainerView] the fragments attach into.
 */
class MainHostView(
    context: Context,
    private val onPressChanged: (Boolean) -> Unit
) : FrameLayout(context) {

    val fragmentContainer: FragmentContainerView = FragmentContainerView(context).apply {
        id = R.id.main_fragment_view
    }

    init {
        addView(fragmentContainer, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> onPressChanged(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onPressChanged(false)
        }
        // Returning true claims the gesture, so the later UP or CANCEL reaches this view and the
        // release gets reported.
        return true
    }
}
