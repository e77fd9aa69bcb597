/*
 * Holds one home-screen widget's appearance and behaviour settings and round-trips them through a
 * tab-separated string. toParsableString writes eleven positional fields; parse reads them back by
 * index, with later fields optional so shorter strings keep their defaults. appWidgetId is not in
 * the string and is set only by the two-argument parse.
 */
package net.melretro.wifishortcuts.entities

import android.content.res.Configuration
import android.graphics.Color
import android.text.TextUtils

open class Widget {
    var type: String? = null
    /**
     * Stays Int.MIN_VALUE unless the two-argument parse assigns an id.
     */
    var appWidgetId = Int.MIN_VALUE

    var lastSize = WidgetSize(Configuration.ORIENTATION_UNDEFINED)

    var sizeType = SIZE_TYPE_DEFAULT

    var borderColorInt = 0

    var filterIndex = 0

    var listItemTheme = THEME_LIGHT

    var wifiOffFirst = false

    /**
     * Opaque colours are negative ints, for example "#FF9800" is stored as -26624, which toInt
     * parses back unchanged.
     */
    var foregroundColorInt = Color.parseColor("#FF9800")
    var backgroundColorInt = Color.parseColor("#3F51B5")
    var backgroundAlpha = 255

    fun toParsableString(): String {
        // "NULL" fills a slot that parse() skips
        return TextUtils.join("\t", arrayOf(
                foregroundColorInt, backgroundColorInt, backgroundAlpha, type, sizeType,
                "NULL", lastSize.toParsableString(), borderColorInt, filterIndex, listItemTheme,
                wifiOffFirst
        ))
    }

    companion object {
        const val SIZE_TYPE_DEFAULT = 0
        const val SIZE_TYPE_V14 = 1
        const val SIZE_TYPE_WIDE = 2
        const val SIZE_TYPE_TALL = 3
        const val SIZE_TYPE_WIDE_2 = 4

        const val THEME_LIGHT = 0
        const val THEME_DARK = 1
        const val THEME_WIDGET = 2

        fun parse(appWidgetId: Int, s: String): Widget {
            val w = parse(s)
            w.appWidgetId = appWidgetId
            return w
        }

        fun parse(s: String): Widget {
            val wgt = Widget()
            val params = s.split("\t").toTypedArray()

            // The first three fields are required; a missing one or a non-number throws to the
            // caller, as does a non-numeric sizeType.
            wgt.foregroundColorInt = params[0].toInt()
            wgt.backgroundColorInt = params[1].toInt()
            wgt.backgroundAlpha = params[2].toInt()

            if (params.size > 3)
                wgt.type = params[3]

            if (params.size > 4)
                wgt.sizeType = params[4].toInt()

            if (params.size > 6)
                wgt.lastSize = WidgetSize.parse(params[6])

            // Fields 7 to 10 fall back to their defaults when unparsable, so one bad value does
            // not fail the whole parse.
            try {
                if (params.size > 7)
                    wgt.borderColorInt = params[7].toInt()
            } catch (ignore: Exception) {
                wgt.borderColorInt = 0
            }
            try {
                if (params.size > 8)
                    wgt.filterIndex = params[8].toInt()
            } catch (ignore: Exception) {
                wgt.filterIndex = 0
            }
            try {
                if (params.size > 9)
                    wgt.listItemTheme = params[9].toInt()
            } catch (ignore: Exception) {
                wgt.listItemTheme = THEME_LIGHT
            }
            try {
                if (params.size > 10)
                    wgt.wifiOffFirst = params[10].toBoolean()
            } catch (ignore: Exception) {
                wgt.wifiOffFirst = false
            }

            return wgt
        }
    }
}
