/*
 * A ListAdapter that inflates one data-binding layout, itemViewRes, for every row and binds each
 * item through a BoundViewHolder into the binding variable brVariable. Submitted lists are diffed
 * with the given callback, which defaults to DefaultDiffUtilItemCallback.
 */
package net.melretro.widgets.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

open class BoundRecyclerAdapter<T>(
    val itemViewRes: Int,
    private val brVariable: Int,
    diffCallback: DiffUtil.ItemCallback<T> = DefaultDiffUtilItemCallback()
): ListAdapter<T, BoundViewHolder<T>>(diffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoundViewHolder<T> {
        val layoutInflater = LayoutInflater.from(parent.context)
        val binding: ViewDataBinding = DataBindingUtil.inflate(
            layoutInflater, getItemViewType(viewType), parent, false)
        return BoundViewHolder(binding, brVariable)
    }


    /**
     * The layout resource id doubles as the view type, so every position shares one type.
     */
    override fun getItemViewType(position:Int): Int { return itemViewRes }

    override fun onBindViewHolder(holder: BoundViewHolder<T>, position: Int) {
        holder.bind(getItem(position))
    }
}
