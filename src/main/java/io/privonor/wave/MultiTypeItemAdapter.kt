/*
 * Shows FlexibleItem objects in a RecyclerView, with each item supplying its view type, binding
 * and unbinding. ListAdapter diffs new lists through ItemDiffCallback. The holder keeps the item
 * last bound to it so that unbinding on recycle reaches that same item.
 */
package io.privonor.wave

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

internal class MultiTypeItemAdapter : ListAdapter<FlexibleItem, MultiTypeItemAdapter.ItemViewHolder>(
    ItemDiffCallback()
) {

    override fun getItemViewType(position: Int): Int {
        return getItem(position).itemViewType
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        // Any item in the current list with this view type can build the holder, and the assertion
        // below throws if there is none.
        val itemProvider: FlexibleItem? =
            currentList.firstOrNull { item -> item.itemViewType == viewType }

        // The view type doubles as the layout resource id.
        val itemView: View = LayoutInflater.from(parent.context).inflate(itemProvider!!.itemViewType, parent, false)
        val viewBinding: ViewBinding = itemProvider.createViewBinding(itemView)
        return ItemViewHolder(viewBinding)
    }

    override fun onViewRecycled(holder: ItemViewHolder) {
        // This is null for a holder that was never bound, so nothing is unbound.
        holder.currentItem?.unbindViewHolder(holder)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Binding is done in the overload that takes payloads.
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        val currentItem: FlexibleItem = getItem(position)
        // Stored so that onViewRecycled can reach this item later.
        holder.currentItem = currentItem

        currentItem.bindViewHolder(holder, position, payloads)
    }

    class ItemViewHolder(val binding: ViewBinding): RecyclerView.ViewHolder(binding.root) {
        var currentItem: FlexibleItem? = null
    }
}
