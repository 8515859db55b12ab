/*
 * Shows a single partners row in the consent list, with a localized title. Clicking its toggle
 * container emits a view-partners event through the view model.
 */
package io.privonor.wave

import android.view.View
import androidx.viewbinding.ViewBinding

internal class PartnersListItem(
    private val tcfViewModel: TcfConsentViewModel
) : FlexibleItem() {
    override val itemViewType: Int = R.layout.item_partners
    /**
     * Always false, so the adapter never treats this row as matching another item.
     */
    override fun isSameItem(item: FlexibleItem): Boolean {
        return false
    }

    override fun bindViewHolder(viewHolder: MultiTypeItemAdapter.ItemViewHolder, position: Int, payloads: List<Any>) {
        (viewHolder.binding as? PartnerItemBinding)?.itemTitle?.text =
            tcfViewModel.getLocalizedString(R.string.consent_view_partners_button)
    }

    override fun createViewBinding(view: View): ViewBinding {
        return PartnerItemBinding.bind(view).apply {
            // The listener is attached once, when the binding is created, not on each bind.
            toggleContainer.setOnClickListener {
                // A click on the toggle sets a view-partners event, with a null value.
                tcfViewModel.viewPartnersEvents.value = null
            }
        }
    }
}
