/*
 * Supplies one title row of the ad preferences list to a multi-type adapter. It gives its layout
 * as the view type, builds a binding from the inflated frame and its title view, and writes the
 * title into that view.
 */
package io.privonor.wave

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding

/**
 * Adapter item that shows an upper-cased section title in the ad preferences list.
 */
internal class PrefTitleItem(private val title: String) : FlexibleItem() {

    override val itemViewType = R.layout.item_ad_pref_title

    /**
     * Another item type yields a null title, so it never matches.
     */
    override fun isSameItem(item: FlexibleItem) = title == (item as? PrefTitleItem)?.title

    override fun bindViewHolder(
        viewHolder: MultiTypeItemAdapter.ItemViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        (viewHolder.binding as? FrameTextBinding)?.text?.text = title.uppercase()
    }

    override fun createViewBinding(view: View): ViewBinding {
        val titleId = R.id.ad_pref_title
        // Throws with the missing view's resource name when the layout lacks it.
        val titleView = view.findViewById<TextView>(titleId)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(titleId)
            )
        return FrameTextBinding(view as FrameLayout, titleView)
    }

}
