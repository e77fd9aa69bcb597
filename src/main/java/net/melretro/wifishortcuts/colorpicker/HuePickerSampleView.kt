/*
 * Fills the whole view grey, then draws the picked colour inset by one density unit on each side,
 * so the grey remains as a frame one dp wide. setPickedColor stores the colour and asks for a
 * redraw.
 */
package net.melretro.wifishortcuts.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A panel that shows the picked colour inside a thin grey frame.
 */
class HuePickerSampleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var pickedColor: Int = Color.BLACK

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The frame width in pixels: a density of 2 gives an inset of 2 px on every edge.
     */
    private val frame = resources.displayMetrics.density

    fun setPickedColor(color: Int) {
        pickedColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = pickedColor
        canvas.drawRect(frame, frame, width - frame, height - frame, paint)
    }
}
