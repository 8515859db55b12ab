/*
 * Renders one consent entry as a list row with a title, a description, an on/off switch, a vendor
 * count, an optional legitimate-interest toggle and a collapsible detail area. bindViewHolder
 * fills the views from itemModel and from strings localized by the view model, then
 * registerListeners wires the interactions. The header and the arrow both collapse or expand the
 * details, and learn more posts the entry's illustrations to viewModel.learnMoreEvents. The
 * legitimate-interest switch writes through the view model, and the main switch is handed to the
 * shared enableAll group, which writes entry.enabled back. unbindViewHolder detaches the switch
 * listeners and the held binding, and createViewBinding builds the binding by looking up each
 * child view.
 */
package io.privonor.wave

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewbinding.ViewBinding

internal class ExpandableToggleItem(
    private val viewModel: TcfConsentViewModel,
    val itemModel: AdPrefItemModel,
    private val enableAll: SwitchGroup
) : FlexibleItem() {
    override val itemViewType: Int
        get() = R.layout.item_expandable_toggle

    /**
     * Binding of the holder this item is currently bound to; it is set on each bind and reset to
     * null in unbindViewHolder.
     */
    private var binding: ExpandableToggleBinding? = null

    override fun bindViewHolder(
        viewHolder: MultiTypeItemAdapter.ItemViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        // The safe cast yields null for a holder whose binding is another type, and then the whole
        // let block is skipped, so nothing is bound or wired.
        binding = viewHolder.binding as? ExpandableToggleBinding
        binding?.let { itemBinding ->
            itemBinding.itemTitle.text = itemModel.entry.name
            itemBinding.detailDesc.text = itemModel.entry.description
            // The when covers all four categories, and only PURPOSES and SPECIAL_FEATURES get a
            // visible switch and vendor count.
            val visibility = when (itemModel.category) {
                ConsentCategory.PURPOSES, ConsentCategory.SPECIAL_FEATURES -> View.VISIBLE
                ConsentCategory.SPECIAL_PURPOSES, ConsentCategory.FEATURES -> View.GONE
            }
            itemBinding.itemSwitch.visibility = visibility
            itemBinding.vendorPurpose.visibility = visibility
            // This runs after the shared visibility is applied, so SPECIAL_FEATURES ends with its
            // switch shown but its vendor count hidden, and only PURPOSES shows the count.
            if (itemModel.category == ConsentCategory.SPECIAL_FEATURES) {
                itemBinding.vendorPurpose.hide()
            }
            if (itemModel.category == ConsentCategory.PURPOSES) {
                // True when any vendor lists this entry's id in legIntPurposes, and a vendor whose
                // list is null counts as not listing it; for example, entry id 3 with one vendor
                // listing 1 and 3 gives true.
                val hasLegIntUI = itemModel.vendors.firstOrNull { vendor ->
                    vendor.legIntPurposes?.contains(itemModel.entry.id) == true
                } != null
                Logger.logInfo("${itemModel.category}-${itemModel.key} has leg int UI: $hasLegIntUI")
                // This runs on every bind: an item without leg int UI sends false to the view
                // model, and one with it shows the stored choice.
                if (hasLegIntUI) {
                    itemBinding.legitimateInterestContainer.makeVisible()
                    itemBinding.legitimateDesc.text =
                        viewModel.getLocalizedString(R.string.consent_partners_legitimate_interest_description)

                    itemBinding.legitimateInterestTitle.text =
                        viewModel.getLocalizedString(R.string.consent_legitimate_interest)
                    // the card view itself can show leg int purposes
                    // the toggle shows the stored choice, enabled by default (applyModel).
                    itemBinding.legitimateInterestSwitch.isChecked = itemModel.entry.legIntEnabled
                } else {
                    itemBinding.legitimateInterestContainer.hide()
                    // the card item is not responsible for leg int purpose
                    viewModel.setLegitimateInterestFor(itemModel, false)
                }
            }
            // The format string receives the vendor count as its single argument, so four vendors
            // fill in 4. The text is set for every category, even where the view is hidden.
            val legitimateInterestNumber =
                viewModel.getLocalizedString(R.string.consent_number_of_vendors_per_purpose)
            itemBinding.vendorPurpose.text =
                String.format(legitimateInterestNumber, itemModel.vendors.size)

            // Learn more is offered only when the entry has at least one illustration to show.
            val hasDescription = itemModel.entry.illustrations.isNotEmpty()
            if (!hasDescription) {
                itemBinding.learnMore.hide()
            } else {
                itemBinding.learnMore.makeVisible()
            }
            // Runs at the end of each bind, after the switches already hold their stored values,
            // so those initial values are set before the listeners below are attached.
            registerListeners(itemBinding)
        }
    }

    private fun registerListeners(itemBinding: ExpandableToggleBinding) {
        with(itemBinding) {
            itemTitle.setOnClickListener {
                onHeaderClicked(itemBinding)
            }
            expandableIndicator.setOnClickListener {
                onIndicatorClicked(itemBinding)
            }
            learnMore.setOnClickListener {
                Logger.logInfo("ExpandableToggleItem#registerListeners: learnMore is clicked")
                Logger.logInfo("ExpandableToggleItem#registerListeners: key: ${itemModel.key}")
                viewModel.learnMoreEvents.value = viewModel.formatItemList(itemModel.entry.illustrations)
            }
            // Every change the user makes marks the entry as changed before the new value goes to
            // the view model.
            legitimateInterestSwitch.setOnCheckedChangeListener { _, isChecked ->
                Logger.logInfo("ExpandableToggleItem#registerListeners: on legitimate switch clicked")
                itemModel.entry.legitimateInterestChanged = true
                viewModel.setLegitimateInterestFor(itemModel, isChecked)
            }
            // The switch gets the stored value before joining the group. The id joins category and
            // key, so entries from different categories that share a key stay distinct in
            // enableAll.
            itemSwitch.isChecked = itemModel.entry.enabled
            enableAll.addChild(
                id = "${itemModel.category}-${itemModel.key}",
                child = itemSwitch
            ) {
                itemModel.entry.enabled = it
            }
        }
    }

    private fun onIndicatorClicked(itemBinding: ExpandableToggleBinding) {
        toggleCollapsed(itemBinding)
    }

    private fun onHeaderClicked(itemBinding: ExpandableToggleBinding) {
        toggleCollapsed(itemBinding)
    }

    /**
     * The state is read once from the container's current visibility, so exactly one branch runs:
     * the right arrow marks collapsed and the down arrow marks expanded.
     */
    private fun toggleCollapsed(itemBinding: ExpandableToggleBinding) {
        itemBinding.apply {
            val isVisible = collapsibleContainer.visibility == View.VISIBLE
            if (isVisible) {
                collapsibleContainer.hide()
                expandableIndicator.setImageResource(R.drawable.privonor_arrow_right)
            }
            if (!isVisible) {
                collapsibleContainer.makeVisible()
                expandableIndicator.setImageResource(R.drawable.privonor_arrow_down)
            }
        }
    }

    override fun unbindViewHolder(holder: MultiTypeItemAdapter.ItemViewHolder) {
        // Drops the view references so the recycled holder's views are not kept by this item,
        // and the holder's switch listeners, so the next item's bind does not write to this one.
        (holder.binding as? ExpandableToggleBinding)?.run {
            itemSwitch.setOnCheckedChangeListener(null)
            legitimateInterestSwitch.setOnCheckedChangeListener(null)
        }
        binding = null
        // The parent's unbind runs only after this item's references and listeners are cleared.
        super.unbindViewHolder(holder)
    }

    /**
     * Two rows count as the same item only when both are ExpandableToggleItem and their item
     * models are equal under ==.
     */
    override fun isSameItem(item: FlexibleItem): Boolean {
        if (item !is ExpandableToggleItem) return false
        return this.itemModel == item.itemModel
    }

    /**
     * The item model itself is the change payload, so the adapter receives the current model on a
     * partial rebind.
     */
    override val payload: Any? get() {
        return this.itemModel
    }

    override fun createViewBinding(view: View): ViewBinding {
        // Looks up every child view in turn; the id of the first missing one is reported.
        var missingId = R.id.collapsible_container
        run {
            val collapsibleContainer = view.findViewById<LinearLayout>(missingId) ?: return@run
            missingId = R.id.detail_desc
            val detailDesc = view.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.expandable_indicator
            val expandableIndicator = view.findViewById<ImageView>(missingId) ?: return@run
            missingId = R.id.item_switch
            val itemSwitch = view.findViewById<SwitchCompat>(missingId) ?: return@run
            missingId = R.id.item_title
            val itemTitle = view.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.learn_more
            val learnMore = view.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.legitimate_desc
            val legitimateDesc = view.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.legitimate_interest_container
            val legitimateInterestContainer = view.findViewById<LinearLayout>(missingId) ?: return@run
            missingId = R.id.legitimate_interest_switch
            val legitimateInterestSwitch = view.findViewById<SwitchCompat>(missingId) ?: return@run
            missingId = R.id.legitimate_interest_title
            val legitimateInterestTitle = view.findViewById<TextView>(missingId) ?: return@run
            missingId = R.id.legitimate_interest_toggle_container
            val legitimateInterestToggleContainer = view.findViewById<LinearLayout>(missingId) ?: return@run
            missingId = R.id.toggle_container
            val toggleContainer = view.findViewById<LinearLayout>(missingId) ?: return@run
            missingId = R.id.vendor_purpose
            val vendorPurpose = view.findViewById<TextView>(missingId) ?: return@run
            // Reached only when every lookup succeeded. The root view must itself be a
            // LinearLayout, or the cast throws ClassCastException.
            return ExpandableToggleBinding(
                view as LinearLayout, collapsibleContainer, detailDesc, expandableIndicator,
                itemSwitch, itemTitle, learnMore, legitimateDesc, legitimateInterestContainer,
                legitimateInterestSwitch, legitimateInterestTitle, legitimateInterestToggleContainer,
                toggleContainer, vendorPurpose
            )
        }
        // Reached only through an early return from run, and by then missingId holds the id whose
        // lookup returned null.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }
}
