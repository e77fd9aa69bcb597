/*
 * A BaseAdapter for list-style AdapterViews whose rows are data-binding layouts. Each row's
 * binding is created once and kept in the row view's tag, then handed with its position and item
 * to bindingListener, which fills it. Assigning list refreshes the attached view; item ids come
 * from Identifiable identifiers where present, otherwise from positions.
 */
package net.melretro.widgets.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

import net.melretro.core.Identifiable

open class BoundListAdapter<T>(
    initialList: List<T> = ArrayList(),
    val itemLayoutRes: Int,
    val bindingListener: (position: Int, binding: ViewDataBinding, value: T) -> Unit
): BaseAdapter() {

    var list: List<T> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        // Goes through the setter so the initial list also triggers notifyDataSetChanged; the
        // ArrayList above is only a placeholder until this runs.
        list = initialList
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder =
            if (convertView == null) {
                // The new ViewHolder stores itself in the root's tag, which the other branch reads
                // back on reuse.
                ViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent?.context), itemLayoutRes, parent, false))
            } else {
                // convertView must be a row made by this adapter, since only those carry a
                // ViewHolder tag.
                convertView.tag as ViewHolder
            }

        bindingListener.invoke(position, holder.binding, getItem(position))
        // Applies bindings now rather than on the next frame, so a reused row does not briefly
        // show the previous item's values.
        holder.binding.executePendingBindings()

        return holder.view
    }

    /**
     * Drop-down rows use the same layout and binding as normal rows.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return getView(position, convertView, parent)
    }

    override fun getItem(position: Int): T = list[position]

    override fun getItemId(position: Int): Long {
        val listItem = getItem(position)
        return if (listItem is Identifiable) listItem.identifier else position.toLong()
    }

    override fun getCount(): Int = list.size

    /**
     * An item matches if its identifier equals id or its index equals id (&& binds before ||); the
     * first match in list order wins, else -1. For items with identifiers [7, 2] and id 2, index 1
     * matches through its identifier.
     */
    open fun positionOf(id: Long): Int {
        return list.withIndex().firstOrNull { (index, value) ->
            value is Identifiable && value.identifier == id || index.toLong() == id
        }?.index ?: -1
    }

    private class ViewHolder(val binding: ViewDataBinding) {
        val view: View = binding.root

        init {
            view.tag = this
        }
    }
}
