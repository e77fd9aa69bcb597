/*
 * Records a widget's orientation and minimum size, and serialises it as "orientation/WxH", for
 * example "1/110x40". Equality and hashing both compare that string, and parse reverses it,
 * falling back to orientation 0 with a zero size on anything it cannot read.
 */
package net.melretro.wifishortcuts.entities

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Size

class WidgetSize(val orientation: Int,
                 val width: Int = 0,
                 val height: Int = 0) {

    val minSize: Size
        get() = Size(width, height)

    constructor(orientation: Int) : this(orientation, 0, 0)

    constructor(orientation: Int, minSize: Size) : this(orientation, minSize.width, minSize.height)

    /**
     * Orientation comes from the current configuration; abs turns any negative option value
     * positive, and a missing key reads as 0.
     */
    constructor(context: Context, opts: Bundle) : this(
            orientation = context.resources.configuration.orientation,
            width = kotlin.math.abs(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)),
            height = kotlin.math.abs(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))
    )

    fun toParsableString(): String {
        return TextUtils.join("/", arrayOf(
                orientation, minSize.toString()
        ))
    }

    override fun toString(): String {
        return toParsableString()
    }

    override fun equals(o: Any?): Boolean {
        if (o == null) return false
        if (o === this) return true
        if (o !is WidgetSize) return false
        return (toParsableString() == o.toParsableString())
    }

    override fun hashCode(): Int {
        return toParsableString().hashCode()
    }

    companion object {
        fun parse(s: String?): WidgetSize {
            if (s == null || s.isEmpty())
                return WidgetSize(0)

            // A "-" separator is accepted when there is no "/", so "2-110x40" parses as
            // orientation 2.
            var i = s.indexOf("/")
            if (i < 0)
                i = s.indexOf("-")
            if (i < 0)
                return WidgetSize(0)

            val o = s.substring(0, i)
            val sz = s.substring(i + 1)
            try {
                val k = o.toInt()
                // Size.parseSize accepts "WxH" or "W*H" and throws NumberFormatException
                // otherwise, which lands in the catch.
                return WidgetSize(k, Size.parseSize(sz))
            } catch (ex: NumberFormatException) {
                ex.printStackTrace()
            }

            return WidgetSize(0)
        }
    }
}
