/*
 * Inflates the birthday KeyboardView with the day keyboard, lays it out at half the keyboard's own
 * width, and taps keys with synthetic touch events at their scaled centres. The listener records
 * each key code it receives, so a test can check what an enabled keyboard types and that a
 * disabled one types nothing.
 */
package com.lorrerio.restlibrary.view

import android.app.Activity
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import com.lorrerio.attivitapp_tablet.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardViewTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list.
     */
    private val typed = mutableListOf<Int>()

    private fun keyboardView(): Pair<KeyboardView, Keyboard> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = LayoutInflater.from(activity).inflate(R.layout.view_birthday_keyboard, null, false) as KeyboardView
        val keyboard = Keyboard(activity, R.xml.birthday_day)
        view.setKeyboard(keyboard)
        view.setPreviewEnabled(false)
        view.setOnMKeyboardActionListener(object : KeyboardView.OnKeyboardActionListener {
            override fun onKey(primaryCode: Int, keyCodes: IntArray?) { typed += primaryCode }
            override fun swipeLeft() {}
            override fun swipeRight() {}
            override fun swipeDown() {}
            override fun swipeUp() {}
        })
        // Laid out at half the display width: the keys are scaled to the view.
        val width = keyboard.minWidth / 2
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, width, view.measuredHeight)
        return view to keyboard
    }

    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun centreOf(view: KeyboardView, keyboard: Keyboard, label: String): Pair<Float, Float> {
        val key = keyboard.keys.first { it.label?.toString() == label }
        // Key positions are in keyboard units and the view is half as wide, so the scale is 0.5. A
        // key at x 100 of width 50 is tapped at (100 + 25) × 0.5 = 62.5. Only x is scaled; y keeps
        // its keyboard value.
        val scale = view.width / keyboard.minWidth.toFloat()
        return (key.x + key.width / 2f) * scale to key.y + key.height / 2f
    }

    @Test
    fun tappingAKeyTypesItsCode() {
        val (view, keyboard) = keyboardView()
        // A row of eight 12.5%p keys spans the whole keyboard width.
        val firstRow = keyboard.keys.filter { it.y == 0 }
        // The top row has eight keys, and its right edge reaches minWidth within 8 px of rounding.
        assertEquals(8, firstRow.size)
        assertEquals(keyboard.minWidth.toFloat(), firstRow.last().let { it.x + it.width }.toFloat(), 8f)

        val (x12, y12) = centreOf(view, keyboard, "12")
        tap(view, x12, y12)
        val (x1, y1) = centreOf(view, keyboard, "1")
        tap(view, x1, y1)
        // The key codes equal the labels, in the order tapped.
        assertEquals(listOf(12, 1), typed)
    }

    @Test
    fun aDisabledKeyboardTypesNothing() {
        val (view, keyboard) = keyboardView()
        // With the view disabled, the touch never reaches onKey.
        view.isEnabled = false
        val (x, y) = centreOf(view, keyboard, "5")
        tap(view, x, y)
        assertEquals(emptyList<Int>(), typed)
    }
}
