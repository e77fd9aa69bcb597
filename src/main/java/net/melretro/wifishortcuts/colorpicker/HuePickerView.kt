/*
 * Keeps the chosen colour as an HSV triple plus a separate alpha, and getColor joins them into one
 * ARGB int. onDraw and onTouchEvent both recompute the panel rectangles from the current size and
 * padding first, so drawing and touch handling use the same bounds. ACTION_DOWN fixes the touched
 * panel in touchedRect, and later moves keep editing that panel even when the finger leaves it,
 * with the position clamped to its edges. Each handled down or move updates hsv or alpha, redraws
 * and reports the new colour to the listener.
 */
package net.melretro.wifishortcuts.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A colour picker: a saturation/value square, a hue bar at its right and, with showAlphaPanel, an
 * alpha bar below. A touch picks from the panel where it went down and reports the colour to the
 * OnColorChangedListener.
 */
class HuePickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnColorChangedListener {
        fun onColorChanged(color: Int)
    }

    /**
     * Showing or hiding the alpha bar changes the measured height as well as the drawing, so both
     * a layout pass and a redraw are requested.
     */
    var showAlphaPanel: Boolean = false
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val barSize = 24 * density
    private val spacing = 8 * density

    /**
     * Hue in degrees, then saturation and value from 0 to 1; saturation 0 with value 1 starts the
     * picker on white.
     */
    private val hsv = floatArrayOf(0f, 0f, 1f)
    private var pickedAlpha = 0xff
    private var listener: OnColorChangedListener? = null

    private val svRect = RectF()
    private val hueRect = RectF()
    private val alphaRect = RectF()
    /**
     * The panel hit by the last ACTION_DOWN, or null when that down missed every panel.
     */
    private var touchedRect: RectF? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.WHITE
    }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * density
        color = Color.DKGRAY
    }

    fun setOnColorChangedListener(listener: OnColorChangedListener?) {
        this.listener = listener
    }

    /**
     * Shows color; with callback the listener hears it too.
     */
    fun setColor(color: Int, callback: Boolean) {
        // colorToHSV overwrites the shared hsv array in place; alpha is kept apart because HSV has
        // no alpha channel.
        Color.colorToHSV(color, hsv)
        pickedAlpha = Color.alpha(color)
        invalidate()
        if (callback) listener?.onColorChanged(getColor())
    }

    fun getColor(): Int = Color.HSVToColor(pickedAlpha, hsv)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize((240 * density).toInt(), widthMeasureSpec)
        // The square's side is the width left after the hue bar, the spacing and the horizontal
        // padding. At density 1 and a width of 240 with no padding, this is 240 - 24 - 8 = 208,
        // and the height becomes 208, or 240 with the alpha bar.
        val square = width - barSize - spacing - paddingLeft - paddingRight
        val extra = if (showAlphaPanel) spacing + barSize else 0f
        val height = resolveSize((square + extra).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    private fun layoutPanels(w: Int, h: Int) {
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (w - paddingRight).toFloat()
        var bottom = (h - paddingBottom).toFloat()
        if (showAlphaPanel) {
            // The alpha bar takes the bottom strip, and the bottom edge then moves up by the bar
            // plus the spacing, so the square and the hue bar end above it.
            alphaRect.set(left, bottom - barSize, right, bottom)
            bottom -= barSize + spacing
        }
        hueRect.set(right - barSize, top, right, bottom)
        svRect.set(left, top, hueRect.left - spacing, bottom)
    }

    override fun onDraw(canvas: Canvas) {
        layoutPanels(width, height)
        // A view too small to hold the square draws nothing.
        if (svRect.width() <= 0 || svRect.height() <= 0) return
        // The current hue at full saturation and value, which is the colour of the square's
        // top-right corner.
        val hueColor = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        // Saturation grows to the right, then value falls towards the bottom.
        paint.shader = LinearGradient(svRect.left, 0f, svRect.right, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP)
        canvas.drawRect(svRect, paint)
        paint.shader = LinearGradient(0f, svRect.top, 0f, svRect.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP)
        canvas.drawRect(svRect, paint)
        // The marker position follows the colour: saturation 0.5 with value 0.25 puts it halfway
        // across and three quarters of the way down.
        val x = svRect.left + hsv[1] * svRect.width()
        val y = svRect.top + (1f - hsv[2]) * svRect.height()
        // A wide dark stroke goes under a narrow white one, so the marker stays visible on both
        // light and dark colours.
        canvas.drawCircle(x, y, 6 * density, outlinePaint)
        canvas.drawCircle(x, y, 6 * density, markerPaint)

        // Seven stops at 0, 60 … 360 degrees, with 360 % 360 giving 0, so the bar starts and ends
        // on the same hue; the null positions space the stops evenly.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        paint.shader = LinearGradient(0f, hueRect.top, 0f, hueRect.bottom, hues, null, Shader.TileMode.CLAMP)
        canvas.drawRect(hueRect, paint)
        // A hue of 180 puts the marker halfway down the bar.
        val hueY = hueRect.top + hsv[0] / 360f * hueRect.height()
        canvas.drawRect(hueRect.left, hueY - density, hueRect.right, hueY + density, outlinePaint)
        canvas.drawRect(hueRect.left, hueY - density, hueRect.right, hueY + density, markerPaint)

        if (showAlphaPanel) {
            val opaque = Color.HSVToColor(hsv)
            paint.shader = null
            // A light grey backdrop sits under the gradient, so low alpha values show grey
            // through.
            paint.color = Color.LTGRAY
            canvas.drawRect(alphaRect, paint)
            // Masking with 0x00ffffff clears the alpha byte, so the bar fades from fully
            // transparent to the opaque colour.
            paint.shader = LinearGradient(alphaRect.left, 0f, alphaRect.right, 0f,
                    opaque and 0x00ffffff, opaque, Shader.TileMode.CLAMP)
            canvas.drawRect(alphaRect, paint)
            val alphaX = alphaRect.left + pickedAlpha / 255f * alphaRect.width()
            canvas.drawRect(alphaX - density, alphaRect.top, alphaX + density, alphaRect.bottom, outlinePaint)
            canvas.drawRect(alphaX - density, alphaRect.top, alphaX + density, alphaRect.bottom, markerPaint)
        }
        paint.shader = null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        layoutPanels(width, height)
        when (event.actionMasked) {
            // Panels are tried in list order. The alpha rectangle is skipped while hidden, because
            // layoutPanels only updates it when the bar is shown.
            MotionEvent.ACTION_DOWN -> touchedRect = listOf(svRect, hueRect, alphaRect)
                    .firstOrNull { it.contains(event.x, event.y) && (it !== alphaRect || showAlphaPanel) }
            // A move keeps editing the panel chosen on the down.
            MotionEvent.ACTION_MOVE -> Unit
            else -> {
                // Up, cancel and any other action end the gesture and fall through to View's
                // default handling.
                touchedRect = null
                return super.onTouchEvent(event)
            }
        }
        // Returning false for a down outside every panel means the view receives no further events
        // of that gesture.
        val rect = touchedRect ?: return false
        // Fractions of the panel clamped to 0..1, so dragging past an edge holds the extreme
        // value.
        val fx = ((event.x - rect.left) / rect.width()).coerceIn(0f, 1f)
        val fy = ((event.y - rect.top) / rect.height()).coerceIn(0f, 1f)
        // In the square, x sets saturation and y sets value, inverted so the top is brightest. In
        // the alpha bar, fx 0.5 gives alpha 127 because toInt truncates.
        when {
            rect === svRect -> {
                hsv[1] = fx
                hsv[2] = 1f - fy
            }
            // A touch halfway down gives a hue of 180; the bottom edge gives 359.9 rather than
            // 360.
            rect === hueRect -> hsv[0] = (fy * 360f).coerceAtMost(359.9f)
            else -> pickedAlpha = (fx * 255).toInt()
        }
        invalidate()
        // The listener is called on every handled down and move, even when the colour is
        // unchanged.
        listener?.onColorChanged(getColor())
        return true
    }
}
