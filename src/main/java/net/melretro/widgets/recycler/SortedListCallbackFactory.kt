package net.melretro.widgets.recycler

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

/**
 * Creates the SortedList callback for an adapter once the adapter exists, e.g.
 * `SortedListCallbackFactory { ComparatorAdapterCallback(it, comparator) }`.
 */
fun interface SortedListCallbackFactory<T> {
    fun createCallback(adapter: RecyclerView.Adapter<*>): SortedList.Callback<T>
}
