/*
 * Draws a dim overlay over the whole view except a circular cut-out, recomputing the circle from
 * the view size on each draw. Geometry comes from halfRadiusDp, converted to pixels with
 * the display density. The circle path uses an inverse fill type, so clipping to it leaves only
 * the area outside the circle for the dark fill.
 */
package com.lorrerio.attivitapp_tablet.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.lorrerio.attivitapp_tablet.R

class FocusView : View {
    companion object {
        const val thick = 5;
        const val round_corner = 10;
        const val line = 50;
        const val halfRadiusDp = 280
    }

    private lateinit var mTransparentPaint: Paint
    private lateinit var mSemiBlackPaint: Paint
    private lateinit var mOrangePaint: Paint
    private val mPath = Path()
    private lateinit var context: Context
    private var top: Float = 0.0f;
    private var left: Float = 0.0f
    /**
     * Runs before the context field is set, so it reads colours through the view's own resources.
     */
    private fun initPaints() {
        mTransparentPaint = Paint().apply {
            color = Color.TRANSPARENT
            strokeWidth = 10F
        }

        mSemiBlackPaint = Paint().apply {
            color = Color.TRANSPARENT
            strokeWidth = 10F
        }

        mOrangePaint = Paint().apply {
            color = resources.getColor(R.color.white)
            strokeWidth = 10F
        }
    }


    constructor(context: Context) : super(context){
        initPaints() // Chiama il metodo di inizializzazione
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints() // Chiama il metodo di inizializzazione
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initPaints() // Chiama il metodo di inizializzazione
        this.context = context
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // addCircle appends to the path, so it is cleared on each draw to keep circles from
        // stacking.
        mPath.reset()

        top = (height / 2).toFloat()
        // For example, at density 2 and width 1080 px: 1080 / 2.7 = 400, minus 560 px gives a
        // centre at x = -160, with a radius of 1120 px.
        left = (width / 2.7f) - convertDpToPx(context, halfRadiusDp.toFloat())

        mPath.addCircle(
            left,
            top,
            convertDpToPx(context, halfRadiusDp.toFloat()) * 2f,
            Path.Direction.CW
        )

        // Inverse even-odd makes the path cover everything outside the circle.
        mPath.fillType = Path.FillType.INVERSE_EVEN_ODD
        canvas.drawCircle(left, top, convertDpToPx(context, halfRadiusDp.toFloat()) * 2f, mTransparentPaint)
        canvas.drawPath(mPath, mSemiBlackPaint)
        canvas.clipPath(mPath)
        canvas.drawColor(0x87000000.toInt()) // semi-transparent overlay outside the circle
    }

    fun convertDpToPx(context: Context, dp: Float): Float {
        val displayMetrics = context.resources.displayMetrics
        return (dp * displayMetrics.density)
    }

    fun convertPxToDp(context: Context, px: Float): Float {
        val displayMetrics = context.resources.displayMetrics
        return (px / displayMetrics.density)
    }

}
