/*
 * A horizontal countdown bar: over totalTime milliseconds after START it fills its width (set by
 * setSize, the laid-out width of the view) from the left in the progress colour, over the view's
 * own background colour. PAUSE freezes the bar where it is; START resumes it; restart begins a new
 * run from empty.
 */
package com.lorrerio.restlibrary.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

class ProgressView(context: Context) : View(context) {

    enum class State { START, PAUSE }

    private val progressPaint = Paint().apply { color = 0xFF167AC9.toInt() }
    private var totalTime = 0L
    private var size = 0
    private var state = State.PAUSE
    /** Time already run before the current START. */
    private var elapsedBefore = 0L
    private var startedAt = 0L

    fun setTotalTime(millis: Long) {
        totalTime = millis
        invalidate()
    }

    fun setTotalTime(millis: Int) = setTotalTime(millis.toLong())

    fun setSize(width: Int) {
        size = width
        invalidate()
    }

    fun setProgressPaintColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun setCurrentState(newState: State) {
        if (newState == state) return
        if (newState == State.START) startedAt = SystemClock.uptimeMillis()
        else elapsedBefore = elapsed()
        state = newState
        invalidate()
    }

    fun restart() {
        elapsedBefore = 0
        state = State.PAUSE
        setCurrentState(State.START)
    }

    private fun elapsed(): Long = elapsedBefore +
        if (state == State.START) SystemClock.uptimeMillis() - startedAt else 0

    /** The share of totalTime that has run, from 0 to 1. */
    fun fraction(): Float = if (totalTime <= 0) 0f else (elapsed().toFloat() / totalTime).coerceIn(0f, 1f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val fraction = fraction()
        val width = if (size > 0) size else getWidth()
        canvas.drawRect(0f, 0f, width * fraction, height.toFloat(), progressPaint)
        if (state == State.START && fraction < 1f) postInvalidateOnAnimation()
    }
}
