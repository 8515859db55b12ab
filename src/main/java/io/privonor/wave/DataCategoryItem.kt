/*
 * A list row that shows one data category's title and description. createViewBinding builds the
 * binding from the inflated view, and bindViewHolder fills its two text views. Two items count as
 * the same row when both strings match, so a change to either string makes a different row.
 */
package io.privonor.wave

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewbinding.ViewBinding

internal class DataCategoryItem (private val title: String, private val description: String) : FlexibleItem() {
	override fun isSameItem(item: FlexibleItem): Boolean {
		val other = item as? DataCategoryItem

		return (other != null && this.title == other.title && this.description == other.description)
	}

	/**
	 * The layout resource id serves as the view type, so every DataCategoryItem shares one view
	 * type.
	 */
	override val itemViewType: Int get() {
		return R.layout.item_data_category
	}

	override fun bindViewHolder(
		viewHolder: MultiTypeItemAdapter.ItemViewHolder,
		position: Int,
		payloads: List<Any>
	) {
		val binding = viewHolder.binding as ItemDataCategoryBinding

		// The leading newline and bullet put the title on its own line, marked as a list entry.
		binding.dataCategoryTitle.text = "\n • $title"
		binding.dataCategoryDescription.text = this.description
	}

	override fun createViewBinding(view: View): ViewBinding {
		// look up the item's views by id; the id of the first missing view is reported
		var id = R.id.data_category_description
		val dataCategoryDescription = view.findViewById<TextView>(id)
		if (dataCategoryDescription != null) {
			id = R.id.data_category_title
			val dataCategoryTitle = view.findViewById<TextView>(id)
			if (dataCategoryTitle != null) {
				// The root view must be a LinearLayout; any other root throws ClassCastException.
				return ItemDataCategoryBinding(view as LinearLayout, dataCategoryDescription, dataCategoryTitle)
			}
		}
		// id still holds the id of the lookup that returned null, because it is reassigned only
		// after the description view is found.
		val resourceName = view.resources.getResourceName(id)
		throw NullPointerException("Missing required view with ID: $resourceName")
	}
}
