// A small stand-in for the unserved com.daasuu.bl bubble layout library, written from its callers.
package com.daasuu.bl

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.PopupWindow

object BubblePopupHelper {

    /**
     * A PopupWindow that wraps bubbleLayout; a touch outside it dismisses it.
     */
    @JvmStatic
    fun create(context: Context, bubbleLayout: BubbleLayout): PopupWindow {
        val popupWindow = PopupWindow(context)
        popupWindow.contentView = bubbleLayout
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return popupWindow
    }
}
