/*
 * A RecyclerView that swaps with an empty-state view whenever an adapter is set or the adapter
 * reports a change, insertion or removal. When the item count is zero it calls setGone on itself;
 * otherwise it calls setGone on the empty view. The empty view is created lazily on the first
 * check, either inflated from the emptyView attribute layout or built as a centered bold TextView
 * showing emptyText. Both kinds are added to this view's parent, so the parent must be a ViewGroup
 * by the time the first check runs.
 */
package net.melretro.widgets.recycler

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.melretro.core.setGone
import net.melretro.widgets.R

class EmptyRecyclerView : RecyclerView {
    /**
     * Only a positive id makes the lazy emptyView inflate a custom layout. The id must be set
     * before the first checkIfEmpty, because the lazy value is fixed after that.
     */
    internal var layoutResId = -1
    private val emptyView: View by lazy {
        if (layoutResId > 0)
            inflateEmptyView()
        else
            initDefaultEmptyView()
    }
    /**
     * Text for the default TextView only, read once when that view is built, so changes after the
     * first check don't show.
     */
    var emptyText: String

    /**
     * Used from xml.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        emptyText = context.getString(R.string.warnListEmpty)
        initAttrs(attrs)
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        emptyText = context.getString(R.string.warnListEmpty)
        initAttrs(attrs)
    }
    constructor(context: Context) : super(context) {
        emptyText = context.getString(R.string.warnListEmpty)
    }

    private fun initAttrs(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.EmptyRecyclerView, 0, 0)
        try {
            if (array.hasValue(R.styleable.EmptyRecyclerView_emptyText))
                emptyText = array.getString(R.styleable.EmptyRecyclerView_emptyText)!!
            if (array.hasValue(R.styleable.EmptyRecyclerView_emptyView))
                // getResourceId falls back to 0, which the lazy emptyView treats as no custom
                // layout.
                layoutResId = array.getResourceId(R.styleable.EmptyRecyclerView_emptyView, 0)
        } finally {
            array.recycle()
        }
    }

    internal fun checkIfEmpty() {
        // A null adapter counts as zero items, so clearing the adapter shows the empty view.
        val count = adapter?.itemCount ?: 0
        val empty = count == 0
        emptyView.setGone(!empty)
        this.setGone(empty)
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // The observer moves from the old adapter to the new one, so changes in a replaced adapter
        // no longer toggle visibility.
        super.getAdapter()?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        checkIfEmpty()
    }

    /**
     * Range changes and moves leave the item count unchanged, so only these three callbacks
     * re-check emptiness.
     */
    private val observer: AdapterDataObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            checkIfEmpty()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }
    }

    internal fun inflateEmptyView(): View {
        val inflater = LayoutInflater.from(context)
        // Inflated unattached, so the empty view itself is returned and not its new parent.
        return inflater.inflate(layoutResId, parent as ViewGroup, false).also { (parent as ViewGroup).addView(it) }
    }

    internal fun initDefaultEmptyView(): View {
        val parent = parent as ViewGroup
        // A sibling that already carries android.R.id.empty is used instead of building a new
        // TextView.
        val existing: View? = parent.findViewById(android.R.id.empty)
        return existing ?: TextView(context).apply {
            id = android.R.id.empty
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity  = Gravity.CENTER
            setTypeface(null, Typeface.BOLD)
            text = emptyText
        }.also { parent.addView(it) }
    }
    companion object {
        private const val TEXTVIEW_ID = android.R.id.empty
    }
}
