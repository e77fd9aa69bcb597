/*
 * Data-binding adapters that let layout XML set HTML text, images, input filters, visibility,
 * click events and selection state on standard views. Each adapter is a @JvmStatic member of one
 * object so generated binding code can call it as a static method. The selection adapter pairs
 * with OnItemSelectedListenerComponent to keep an AdapterView and an ObservableInt in step in both
 * directions.
 */
package net.melretro.widgets.binding

import android.text.InputFilter
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.BindingAdapter
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt

import net.melretro.core.fromHtml
import net.melretro.widgets.setInputFilter

object BindingAdapters {
    @JvmStatic
    @BindingAdapter("fromHtml")
    fun fromHtml(textView: TextView, html: String) {
        // Links in the parsed HTML become clickable only because of the movement method set next.
        textView.text = html.fromHtml()
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    @JvmStatic
    @BindingAdapter("imageResource")
    fun setImageResource(imageView: ImageView, resource: Int) {
        imageView.setImageResource(resource)
    }

    @JvmStatic
    @BindingAdapter("inputFilter")
    fun setInputFilter(editText: EditText, inputFilter: InputFilter) {
        editText.setInputFilter(inputFilter)
    }

    @JvmStatic
    @BindingAdapter("isShown")
    fun setIsShown(view: View, isShown: Boolean) {
        view.apply {
            // GONE rather than INVISIBLE, so a hidden view takes no layout space.
            visibility = if (isShown) View.VISIBLE else View.GONE
        }
    }

    @JvmStatic
    @BindingAdapter(value = ["clickEvent", "eventValue"])
    fun  <T> setClickEvent(view: View, event: ObservableField<T>, eventValue: T) {
        view.setOnClickListener { event.set(eventValue) }
    }

    @JvmStatic
    @BindingAdapter("isSelected")
    fun setSelected(view: View, selected: ObservableBoolean) {
        view.isSelected = selected.get()
    }

    @JvmStatic
    @BindingAdapter("selectionObservable")
    fun setSelectionObservable(adapterView: AdapterView<*>, selection: ObservableInt) {
        // Selecting only when the position differs avoids a redundant selection event; the
        // listener below writes user picks back, and ObservableInt.set ignores an equal value, so
        // the round trip stops.
        if (adapterView.selectedItemPosition != selection.get()) {
            adapterView.setSelection(selection.get())
        }
        // Each rebind replaces any earlier listener on the view.
        adapterView.onItemSelectedListener = OnItemSelectedListenerComponent { _, _, i, _ -> selection.set(i) }
    }

    /**
     * Adapts a lambda to OnItemSelectedListener; onNothingSelected is ignored, so the bound value
     * keeps its last position.
     */
    class OnItemSelectedListenerComponent(private val selected: (AdapterView<*>?, View?, Int, Long) -> Unit) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = selected(parent, view, position, id)
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
