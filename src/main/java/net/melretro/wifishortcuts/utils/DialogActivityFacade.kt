/*
 * Wraps a dialog-style layout so an Activity, or a root view already holding that layout, can be
 * filled through chained calls. Construction looks up the title, content and button views once,
 * then the init block passes false to setVisible for the help icon and all three buttons, so each
 * one is switched on only by its own setter. Every setter returns the same facade, and calling a
 * setter again overwrites the earlier text, content or click listener.
 */
package net.melretro.wifishortcuts.utils

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import net.melretro.core.setVisible
import net.melretro.wifishortcuts.R

class DialogActivityFacade(val rootView: View) {

    /**
     * These lookups run in declaration order before the init block, so the init block can use
     * every looked-up view.
     */
    val titleLogoView     : ImageView    = rootView.findViewById(R.id.dialogTitleLogoImageView)
    val titleTextView     : TextView     = rootView.findViewById(R.id.dialogTitleTitleTextView)
    val titleHelpView     : ImageView    = rootView.findViewById(R.id.dialogTitleHelpImageView)
    val content           : ViewGroup    = rootView.findViewById(R.id.dialogContentContainer)
    val positiveButton    : Button       = rootView.findViewById(R.id.positiveButton)
    val negativeButton    : Button       = rootView.findViewById(R.id.negativeButton)
    val neutralButton     : Button       = rootView.findViewById(R.id.neutralButton)

    /**
     * setContentView must run before the lookup, or android.R.id.content would not yet hold this
     * layout; rootView then climbs to the window's top view so the property lookups search the
     * whole window.
     */
    constructor(activity: Activity) : this(
            activity.also { it.setContentView(R.layout.layout_dialog_activity) }
                    .findViewById<ViewGroup>(android.R.id.content).rootView)

    init { titleHelpView.setVisible(false); positiveButton.setVisible(false); negativeButton.setVisible(false); neutralButton.setVisible(false) }

    fun setTitle(title: CharSequence): DialogActivityFacade { this.titleTextView.setText(title); return this }
    fun setTitle(textRes: Int): DialogActivityFacade { this.titleTextView.setText(textRes); return this }

    fun useLogo(visible: Boolean): DialogActivityFacade { this.titleLogoView.setVisible(visible); return this }

    fun useHelp(onClick: () -> Unit): DialogActivityFacade {
        titleHelpView.setVisible(true)
        titleHelpView.setOnClickListener { onClick() }
        return this
    }

    /**
     * Clears the container first, so after each call it holds only the given view.
     */
    fun setContent(view: View): DialogActivityFacade { content.removeAllViews(); content.addView(view); return this }
    /**
     * Inflating with a null parent drops the layout root's layout_ attributes; addView then gives
     * it default parameters.
     */
    fun setContent(layoutRes: Int): DialogActivityFacade { setContent( LayoutInflater.from(rootView.context).inflate(layoutRes, null)); return this }
    /**
     * The callback receives the container itself, not the view last passed to setContent.
     */
    fun withContent(action: (View) -> Unit) : DialogActivityFacade { action(this.content); return this }


    fun setPositiveButton(textRes: Int, onClick: () -> Unit): DialogActivityFacade {
        positiveButton.setVisible(true)
        positiveButton.setText(textRes)
        positiveButton.setOnClickListener { onClick() }
        return this
    }

    /**
     * Same as setPositiveButton, using the platform's OK string.
     */
    fun useOkay(onClick: () -> Unit): DialogActivityFacade {
        return setPositiveButton(android.R.string.ok, onClick)
    }

    fun setNegativeButton(textRes: Int, onClick: () -> Unit): DialogActivityFacade {
        negativeButton.setVisible(true)
        negativeButton.setText(textRes)
        negativeButton.setOnClickListener { onClick() }
        return this
    }

    fun useCancel(onClick: () -> Unit): DialogActivityFacade {
        return setNegativeButton(android.R.string.cancel, onClick)
    }

    fun setNeutralButton(textRes: Int, onClick: () -> Unit): DialogActivityFacade {
        neutralButton.setVisible(true)
        neutralButton.setText(textRes)
        neutralButton.setOnClickListener { onClick() }
        return this
    }
}
