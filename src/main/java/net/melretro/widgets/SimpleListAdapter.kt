/*
 * Adapts a fixed list to list and spinner widgets. getView reuses the recycled row or inflates
 * itemViewResId, calling onViewReused or onViewCreated, and then hands the row to bindItem.
 * bindItem runs the supplied binder if there is one, otherwise it writes item.toString() into
 * android.R.id.text1. Drop-down rows take the same path through their own layout, without the
 * hooks. Row ids come from Identifiable items.
 */
package net.melretro.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes
import net.melretro.core.Identifiable

open class SimpleListAdapter<T> : BaseAdapter {

    /**
     * The adapter stores this as the function type and calls it as a function, so invoke is what
     * runs for each row.
     */
    interface ItemViewBinder<in T> : (View, Int, T) -> Unit {
        fun bindItem(view: View, position: Int, item: T)
    }

    /**
     * Starts equal to itemViewResId, so drop-down rows look like normal rows until
     * setDropDownViewResource is called.
     */
    private var mDropDownViewResId: Int

    val list: List<T>
    val itemViewResId: Int
    protected var itemViewBinder: ((View, Int, T) -> Unit)?

    protected val layoutInflater: LayoutInflater

    /**
     * Creates a new adapter from a list of items.
     */
    constructor(context: Context, list: List<T>)
            : this(context, android.R.layout.simple_list_item_1,
            list, null)

    constructor(context: Context, list: List<T>, binder: ItemViewBinder<T>)
            : this(context, android.R.layout.simple_list_item_1,
            list, binder)

    @JvmOverloads
    constructor(context: Context, @LayoutRes itemViewResId: Int, list: List<T>,
                itemViewBinder: ((View, Int, T) -> Unit)? = null)
    : super() {
        this.layoutInflater = LayoutInflater.from(context)
        this.itemViewResId = itemViewResId
        this.list = list
        this.itemViewBinder = itemViewBinder
        this.mDropDownViewResId = itemViewResId
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Out-of-range positions give null instead of throwing; with three items, position 3 or -1
     * returns null.
     */
    override fun getItem(position: Int): T? {
        val maxPosition = list.size - 1
        if (position in 0..maxPosition) {
            return list[position]
        }
        return null
    }

    /**
     * Items that are not Identifiable and out-of-range positions all get Long.MIN_VALUE.
     */
    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        if (item is Identifiable) {
            return item.identifier.toLong()
        }
        return Long.MIN_VALUE
    }

    /**
     * Linear scan that returns the first matching position, or -1 when none matches.
     */
    open fun getPosition(id: Long): Int {
        for (position in 0 until count) {
            if (getItemId(position) == id) {
                return position
            }
        }
        return -1
    }

    /**
     * Matches by equals and returns -1 when the item is absent.
     */
    open fun getPosition(item: T): Int {
        return list.indexOf(item)
    }

    override fun getItemViewType(position: Int): Int {
        // Allows for view recycling.
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused here without calling onViewReused.
        val view = convertView ?: layoutInflater.inflate(mDropDownViewResId, parent, false)
        getItem(position)?.let { bindItem(view, position, it) }
        return view
    }

    open fun setDropDownViewResource(@LayoutRes resource: Int) {
        mDropDownViewResId = resource
    }

    protected open fun onViewReused(view: View) {
    }

    protected open fun onViewCreated(view: View) {
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View

        if (convertView != null) {

            onViewReused(convertView)
            view = convertView
        } else {
            view = layoutInflater.inflate(itemViewResId, parent, false)
            onViewCreated(view)
        }

        // A null item leaves the row as inflated or as recycled.
        getItem(position)?.let {
            bindItem(view, position, it)
        }

        return view
    }

    open fun rebind(view: View, position: Int, item: T) {
        bindItem(view, position, item)
    }

    /**
     * Binds the item for a view.
     */
    protected open fun bindItem(view: View, position: Int, item: T) {
        // A supplied binder takes precedence, and the return skips the text1 default.
        itemViewBinder?.let {
            it(view, position, item)
            return
        }

        // Without a binder, the layout must contain android.R.id.text1, or binding throws.
        val tv = view.findViewById<TextView>(android.R.id.text1)
                ?: throw IllegalStateException("Must override 'bindItem' or supply ItemViewBinder.")
        tv.text = item.toString()

    }
}
