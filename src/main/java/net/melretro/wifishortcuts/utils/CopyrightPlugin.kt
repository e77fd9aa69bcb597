/*
 * Each show method finds its TextView under the given parent, renders the string resource as HTML
 * and enables link taps. A parent without that view is skipped silently because of the safe call.
 */
package net.melretro.wifishortcuts.utils

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import net.melretro.core.fromHtml
import net.melretro.wifishortcuts.R

/**
 * Fills the help dialogs' copyright and attribution texts as clickable HTML.
 */

class CopyrightPlugin {

    fun showCopyright(parent: View) {
        parent.findViewById<TextView>(R.id.helpCopyright)?.apply {
            text = getCopyright(parent.context).fromHtml()
            // LinkMovementMethod makes links in the rendered HTML respond to taps; setting the
            // text alone would leave them inert.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    fun showAttributions(parent: View) {
        parent.findViewById<TextView>(R.id.helpAttribution)?.apply {
            text = getAttributions(parent.context).fromHtml()
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    // Fills the version placeholders of the copyright template.
    private fun getCopyright(context: Context) =
        String.format(context.getString(R.string.appCopyright), "23.28", "R")

    private fun getAttributions(context: Context) =
            context.getString(R.string.appAttributions)

}
