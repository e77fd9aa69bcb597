/*
 * Adapts a SortedList to a RecyclerView adapter. Ordering comes from the supplied Comparator, and
 * identity and content checks reuse DefaultDiffUtilItemCallback, so Identifiable items match by
 * identifier and other items by reference.
 */
package net.melretro.widgets.recycler

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedListAdapterCallback

open class ComparatorAdapterCallback<T>(
    adapter: RecyclerView.Adapter<*>,
    private val comparator: java.util.Comparator<T>
): SortedListAdapterCallback<T>(adapter) {
    private val defaultDiffUtilItemCallback =
        DefaultDiffUtilItemCallback<T>()

    override fun compare(left: T, right: T) = comparator.compare(left, right)

    override fun areContentsTheSame(left: T & Any, right: T & Any) =
        defaultDiffUtilItemCallback.areContentsTheSame(left, right)

    override fun areItemsTheSame(left: T & Any, right: T & Any) =
        defaultDiffUtilItemCallback.areItemsTheSame(left, right)
}
