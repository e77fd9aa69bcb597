/*
 * Shows help popups shaped as speech bubbles beside a view. A bubble is built by inflating a
 * container, styling its arrow and color from a Params, pointing its inner stub at the content
 * layout, wrapping the container in a popup and then inflating the content. Text variants load a
 * string into the resulting TextView. show places the popup at the anchor, showDropdown hangs it
 * from the anchor, and config waits for a tap on a trigger view.
 */
package net.melretro.wifishortcuts.help

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.PopupWindow
import android.widget.TextView
import com.daasuu.bl.ArrowDirection
import com.daasuu.bl.BubbleLayout
import com.daasuu.bl.BubblePopupHelper
import net.melretro.core.getColorInt
import net.melretro.wifishortcuts.R

object BubbleHelper {

    fun createBubble(params: Params): Pair<PopupWindow, View> {

        val popupView: View = LayoutInflater.from(params.anchor.context)
            .inflate(R.layout.help_bubble_stub, null)

        // The cast requires the root of help_bubble_stub to be a BubbleLayout; any other root
        // throws ClassCastException here.
        val bubbleLayout = popupView as BubbleLayout

        bubbleLayout.also {
            it.arrowDirection = params.arrowDirection
            // When showArrow is false, the arrow height is only collapsed to 0; the arrow
            // direction is still set.
            it.arrowHeight = if (params.showArrow) 15f else 0f
            it.setBubbleColor(params.bubbleColorInt)
        }

        val viewStub: ViewStub = bubbleLayout.findViewById(R.id.helpBubbleViewStub)
        viewStub.layoutResource = params.layoutRes

        val popupWindow = BubblePopupHelper.create(params.anchor.context, bubbleLayout)
        val inflatedView = viewStub.inflate()

        return Pair(popupWindow, inflatedView)
    }

    private fun createBubble(params: TextParams): Pair<PopupWindow, View> {
        // The cast selects the public Params overload; without it, overload resolution would pick
        // this same TextParams method and recurse without end.
        val (popupWindow, inflatedView) = createBubble(params as Params)
        (inflatedView as TextView).also {
            it.text = it.context.getText(params.textRes)
            it.isClickable = true
            it.setOnClickListener {
                popupWindow.dismiss()
            }
        }
        return Pair(popupWindow, inflatedView)
    }

    fun show(params: Params) {
        val (popupWindow, _) = createBubble(params)

        val location = IntArray(2)
        // These are window coordinates of the anchor's top-left corner; with NO_GRAVITY, an anchor
        // at (40, 120) puts the bubble's top-left at (40, 120).
        params.anchor.getLocationInWindow(location)

        popupWindow.showAtLocation(params.anchor, Gravity.NO_GRAVITY, location[0], location[1])
    }

    fun show(params: TextParams) {
        val (popupWindow, _) = createBubble(params)

        val location = IntArray(2)
        params.anchor.getLocationInWindow(location)

        popupWindow.showAtLocation(params.anchor, Gravity.NO_GRAVITY, location[0], location[1])
    }

    private fun showDropdown(params: Params): Pair<PopupWindow, View> {
        val (popupWindow, inflatedView) = createBubble(params)

        // Zero x and y offsets are used, so params.gravity alone decides how the popup lines up
        // against the anchor.
        popupWindow.showAsDropDown(
            params.anchor,
            0,
            0,
            params.gravity
        )

        return Pair(popupWindow, inflatedView)
    }

    fun showDropdown(params: TextParams, onClick: (() -> Unit)? = null) {
        // The cast works as in the private createBubble, so the Params overload runs instead of
        // this one.
        val (popupWindow, inflatedView) = showDropdown(params as Params)
        (inflatedView as TextView).also {
            it.text = it.context.getText(params.textRes)
            it.isClickable = true
            // Runs the caller's action, or closes the bubble when none is given
            it.setOnClickListener {
                onClick?.invoke() ?: popupWindow.dismiss()
            }
        }
    }

    fun config(
        trigger: View,
        anchor: View,
        textRes: Int,
        gravity: Int = Gravity.START,
        onClick: (() -> Unit)? = null
    ) {
        // Each tap builds a fresh TextParams and popup, so the default bubble color is read from
        // the anchor's context at tap time.
        trigger.setOnClickListener {
            val params = TextParams(anchor, textRes, gravity = gravity)
            showDropdown(params, onClick)
        }
    }

    open class Params(
        val anchor: View,
        val layoutRes: Int,
        val arrowDirection: ArrowDirection = ArrowDirection.TOP,
        val showArrow: Boolean = true,
        val gravity: Int = Gravity.START,
        val bubbleColorInt: Int = anchor.context.getColorInt(R.color.bubblePrimary)
    )

    /**
     * Fixes layoutRes to help_bubble_text_view, whose root the text methods cast to TextView.
     */
    class TextParams(
        anchor: View,
        var textRes: Int,
        arrowDirection: ArrowDirection = ArrowDirection.TOP,
        showArrow: Boolean = true,
        gravity: Int = Gravity.START,
        bubbleColorInt: Int = anchor.context.getColorInt(R.color.bubblePrimary)
    ) : Params(
        anchor,
        R.layout.help_bubble_text_view,
        arrowDirection,
        showArrow,
        gravity,
        bubbleColorInt
    )
}
