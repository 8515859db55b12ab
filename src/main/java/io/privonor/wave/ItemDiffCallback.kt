/*
 * Tells DiffUtil how to compare FlexibleItems: identity needs the same view type and identifier,
 * content equality comes from isSameItem, and the change payload is the new item's payload.
 */
package io.privonor.wave

import androidx.recyclerview.widget.DiffUtil

internal class ItemDiffCallback : DiffUtil.ItemCallback<FlexibleItem>() {

    override fun areItemsTheSame(oldItem: FlexibleItem, newItem: FlexibleItem): Boolean {
        return newItem.itemViewType == oldItem.itemViewType && newItem.identifier == oldItem.identifier
    }

    override fun areContentsTheSame(oldItem: FlexibleItem, newItem: FlexibleItem): Boolean {
        return newItem.isSameItem(oldItem)
    }

    override fun getChangePayload(oldItem: FlexibleItem, newItem: FlexibleItem): Any? = newItem.payload
}
