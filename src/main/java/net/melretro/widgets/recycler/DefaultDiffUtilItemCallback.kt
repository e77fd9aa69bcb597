/*
 * Default DiffUtil rules: contents match by equals, and items match by identifier when both are
 * Identifiable, otherwise only when they are the same instance.
 */
package net.melretro.widgets.recycler

import androidx.recyclerview.widget.DiffUtil
import net.melretro.core.Identifiable

class DefaultDiffUtilItemCallback<T>: DiffUtil.ItemCallback<T>() {
    override fun areContentsTheSame(oldItem: T & Any, newItem: T & Any): Boolean = oldItem == newItem

    override fun areItemsTheSame(oldItem: T & Any, newItem: T & Any): Boolean =
        if (oldItem is Identifiable && newItem is Identifiable)
            oldItem.identifier == newItem.identifier
        else
            oldItem === newItem
}
