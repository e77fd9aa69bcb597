/*
 * Extension functions for Android UI chores: input filters, a dialog's positive button, dialog
 * sizing and showing, adding a fragment once, and styling snackbars. The Snackbar setters each
 * return the same Snackbar, so View.showSnackbar can chain them. The other showSnackbar overloads
 * resolve a string resource or an owner activity's content view, then hand off to that one. For
 * color arguments, Int.MIN_VALUE means "not given", and showSnackbar replaces it with black text
 * and the theme's accent background.
 */
package net.melretro.widgets

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.AnimRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.snackbar.Snackbar

import net.melretro.core.getColorInt

/**
 * Appends to the existing filters rather than replacing them, so each call adds one more; passing
 * the same filter twice installs it twice.
 */
fun EditText.setInputFilter(filter: InputFilter) {
    filters = filters.plus(filter)
}

/**
 * The predicate is evaluated once, at this call; to follow changing input, call this again
 * whenever that input changes.
 */
fun AlertDialog.enablePositveButton(predicate: () -> Boolean) {
    getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = predicate()
}

/**
 * Tags with the runtime class name, so all instances of one class share a tag and
 * findFragmentByTag with that name finds whichever is present.
 */
fun DialogFragment.show(fragmentManager: FragmentManager) {
    show(fragmentManager, javaClass.name)
}

// WRAP_CONTENT and MATCH_PARENT are passed through; positive values are fractions of the screen size
fun Dialog.resize(widthPercent: Float? = WRAP_CONTENT.toFloat(), heightPercent: Float? = WRAP_CONTENT.toFloat()) {
    val metrics = context.resources.displayMetrics

    // toInt truncates, so the sentinels match exactly while a fraction such as 0.8 becomes 0 and
    // reaches the scaling branch: on a 1080-pixel-wide screen it gives 864 pixels. Zero and values
    // between -1 and 0 also truncate to 0 but are not positive, so they fall back to WRAP_CONTENT.
    val width = when {
        widthPercent!!.toInt() == WRAP_CONTENT -> WRAP_CONTENT
        widthPercent.toInt() == MATCH_PARENT -> WindowManager.LayoutParams.MATCH_PARENT
        widthPercent > 0f -> (metrics.widthPixels * widthPercent).toInt()
        else -> WRAP_CONTENT
    }
    // Same rules as the width, scaled by the screen height in pixels.
    val height = when {
        heightPercent!!.toInt() == WRAP_CONTENT -> WRAP_CONTENT
        heightPercent.toInt() == MATCH_PARENT -> WindowManager.LayoutParams.MATCH_PARENT
        heightPercent > 0f -> (metrics.heightPixels * heightPercent).toInt()
        else -> WRAP_CONTENT
    }
    window!!.setLayout(width, height)
}

/**
 * Does nothing when the manager already holds a fragment with this tag, so repeated calls keep the
 * existing one and the factory runs only when a fragment is added. replace removes whatever
 * fragment sits in containerId; only the enter animation is set, the exit and pop animations being
 * 0, meaning none.
 */
inline fun FragmentManager.createIfNeeded(tag: String?, containerId: Int, @AnimRes animRes: Int = R.anim.slide_in_bottom, addToBackStack: Boolean = false, factory: () -> Fragment) {
    if (findFragmentByTag(tag) != null) return

    // The animations are set first, since they apply only to the operations added after them.
    beginTransaction()
        .setCustomAnimations(animRes, 0, 0, 0)
        .replace(containerId, factory.invoke(), tag)
        .apply {
            // Unnamed back stack entry, so Back undoes this replace.
            if (addToBackStack) {
                addToBackStack(null)
            }
        }
        .commit()
}

/**
 * Sets gravity on the Snackbar's own message TextView and returns the same Snackbar for chaining.
 */
fun Snackbar.textAlignment(gravity: Int): Snackbar {
    view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).apply {
        this.gravity = gravity
    }
    return this
}

/**
 * Resolves the color resource to a color int, then delegates to textColorInt.
 */
fun Snackbar.textColor(@ColorRes colorRes: Int): Snackbar {
    textColorInt(ContextCompat.getColor(context, colorRes))
    return this
}

fun Snackbar.textColorInt(@ColorInt colorInt: Int): Snackbar {
    // Safe call: if the message view is not found, the color is skipped without error.
    view.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.apply {
        setTextColor(colorInt)
    }
    return this
}

fun Snackbar.backgroundColor(@ColorRes colorRes: Int): Snackbar {
    view.apply {
        // The labelled this picks the Snackbar's context; the color is resolved through
        // getColorInt.
        val color = this@backgroundColor.context.getColorInt(colorRes)
        setBackgroundColor(color)
    }
    return this
}

/**
 * Colors the whole Snackbar view, replacing its themed background.
 */
fun Snackbar.backgroundColorInt(@ColorInt colorInt: Int): Snackbar {
    view.apply {
        setBackgroundColor(colorInt)
    }
    return this
}

/**
 * Int.MIN_VALUE marks an omitted color: the text then falls back to black and the background to
 * the theme's accent color. The Snackbar lasts LENGTH_LONG with centred text.
 */
fun View.showSnackbar(message: CharSequence, @ColorRes textColor: Int = Int.MIN_VALUE, @ColorRes backgroundColor: Int = Int.MIN_VALUE) {
    val textColorInt =
        if (textColor == Int.MIN_VALUE) {
            Color.BLACK
        } else {
            context.getColorInt(textColor)
        }

    val backgroundColorInt =
        if (backgroundColor == Int.MIN_VALUE) {
            context.getThemeAccentColor()
        } else {
            context.getColorInt(backgroundColor)
        }

    Snackbar.make(this, message, Snackbar.LENGTH_LONG)
        .textColorInt(textColorInt)
        .textAlignment(Gravity.CENTER)
        .backgroundColorInt(backgroundColorInt)
        .show()
}

fun View.showSnackbar(@StringRes stringRes: Int, @ColorRes textColor: Int = Int.MIN_VALUE, @ColorRes backgroundColor: Int = Int.MIN_VALUE) {
    showSnackbar(context.getString(stringRes), textColor, backgroundColor)
}

fun Dialog.showSnackbar(@StringRes stringRes: Int, @ColorRes textColor: Int = Int.MIN_VALUE, @ColorRes backgroundColor: Int = Int.MIN_VALUE) {
    // Anchors the Snackbar on the owner activity's content view, not on the dialog itself; with no
    // owner activity, nothing is shown.
    ownerActivity?.findViewById<View?>(android.R.id.content)?.apply {
        showSnackbar(stringRes, textColor, backgroundColor)
    }
}

/**
 * Resolves the accent color from the current theme; resolveAttribute is asked to follow
 * references, so value.data holds the final color.
 */
private fun Context.getThemeAccentColor() : Int {
    // Below Lollipop, fall back to the app's own colorAccent attribute
    val colorAttr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
        android.R.attr.colorAccent
    } else {
        resources.getIdentifier("colorAccent", "attr", packageName)
    }
    val value = TypedValue()
    theme.resolveAttribute(colorAttr, value, true)
    return value.data
}

/**
 * getDimensionPixelSize rounds the dimension to whole pixels.
 */
fun Context.dimensionToPx(@DimenRes dimenResId: Int) : Int = resources.getDimensionPixelSize(dimenResId)
