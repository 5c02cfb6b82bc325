/*
 * Test helper: types on the app's on-screen KeyboardView as a finger does, tapping the key that
 * bears each code at its place on the laid-out view of whichever window shows it.
 */
package com.lorrerio.testutil

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import com.lorrerio.restlibrary.view.KeyboardView

object Keys {
    private fun find(view: View): List<KeyboardView> = when (view) {
        is KeyboardView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws every window as the display does: Compose lays out its AndroidViews (fields, keyboards) then. */
    fun frame() {
        Screen.settle()
        for (w in WindowManagerGlobal.getInstance().windowViews)
            if (w.width > 0 && w.height > 0) w.draw(Canvas(Bitmap.createBitmap(w.width, w.height, Bitmap.Config.ARGB_8888)))
        Screen.settle()
    }

    /** The enabled keyboard on screen, shown (a gone one keeps its last width), the top window's if several. */
    fun keyboard(): KeyboardView {
        frame()
        val all = WindowManagerGlobal.getInstance().windowViews.flatMap { find(it) }
        return all.lastOrNull { it.isEnabled && it.isShown && it.width > 0 }
            ?: throw AssertionError("no keyboard on screen: " + all.map { "enabled=${it.isEnabled} attached=${it.isAttachedToWindow} width=${it.width}" })
    }

    /** Taps the key of each code on the keyboard shown at that moment. */
    fun press(vararg codes: Int) {
        for (code in codes) {
            val view = keyboard()
            val keyboard = view.keyboard
            val key = keyboard.keys.firstOrNull { it.codes.firstOrNull() == code }
                ?: throw AssertionError("no key $code on the keyboard shown")
            val x = (key.x + key.width / 2f) * view.width / keyboard.minWidth
            val y = key.y + key.height / 2f
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            Screen.settle()
        }
    }

    /** Types the text's letters, one key each (lower-case keys; the field decides the case). */
    fun type(text: String) = press(*text.lowercase().map { it.code }.toIntArray())
}
