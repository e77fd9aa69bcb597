/*
 * Wraps a row's ViewDataBinding; bind stores the item in variable brVariable and runs pending
 * bindings at once, so the row shows the new item immediately.
 */
package net.melretro.widgets.recycler

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

open class BoundViewHolder<T>(
    val binding: ViewDataBinding,
    private val brVariable: Int
) : RecyclerView.ViewHolder(binding.root) {
    open fun bind(item: T) {
        binding.setVariable(brVariable, item)
        binding.executePendingBindings()
    }
}
