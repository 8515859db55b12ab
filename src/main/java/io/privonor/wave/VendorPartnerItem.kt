package io.privonor.wave

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewbinding.ViewBinding

/**
 * Represents a vendor partner item within the consent UI.
 *
 * This class is a [FlexibleItem] designed to present information about
 * an additional vendor partner, including their name, privacy policy link,
 * and a toggle switch to enable/disable consent. The individual vendor toggle
 * state is also linked to a [SwitchGroup] for managing a collective enable-all state.
 *
 * @param viewModel The [TcfConsentViewModel] responsible for handling business logic related to TCF consent.
 * @param additionalVendorPartner The [AdditionalVendorPartner] data model containing information about the vendor.
 * @param enableAll The [SwitchGroup] to which this vendor's consent switch is registered,
 *                  allowing for a collective update when "Enable All" is toggled.
 */
internal class VendorPartnerItem(
    val viewModel: TcfConsentViewModel,
    val additionalVendorPartner: AdditionalVendorPartner,
    val enableAll: SwitchGroup
) : FlexibleItem() {

    override val itemViewType: Int get() {
        return R.layout.item_additional_vendor_partner
    }

    /**
     * Sets up click listeners for various UI elements within the vendor partner item.
     * This includes the vendor title, expansion arrow, privacy policy button, and the consent switch.
     * It also registers the individual switch with the provided [SwitchGroup] for collective management.
     * @param binding The [ItemAdditionalVendorPartnerBinding] of the current item.
     */
    fun setupListeners(binding: ItemAdditionalVendorPartnerBinding) {
        binding.itemTitle.setOnClickListener {
            binding.toggleExpansion()
        }
        binding.expandableIndicator.setOnClickListener {
            binding.toggleExpansion()
        }

        binding.partnerPrivacyPolicyButton.setOnClickListener {
            viewModel.postUrl(additionalVendorPartner.additionalVendor.pp)
        }

        // The "av-" prefix keeps this switch's key distinct within the shared enableAll group from
        // keys without that prefix. Registration is repeated on every bind.
        val key = "av-${additionalVendorPartner.key}"
        enableAll.addChild(key, binding.itemSwitch) { isChecked ->
            val vendor = additionalVendorPartner.additionalVendor
            vendor.enabled = isChecked

            // Sync the matching vendor in the view model's tcfConfig
            val googleVendors = viewModel.tcfModel?.tcfConfig?.googleVendors
            // Google vendors are found by their id as the map key. For any other vendor, the first
            // Google entry whose otherPartnerId equals its id is updated too. If tcfModel or
            // tcfConfig is null, only this vendor's own flag changes.
            val matchingVendor = if (vendor.isGoogle) {
                googleVendors?.get(vendor.id.toString())
            } else {
                googleVendors?.values?.firstOrNull { it.otherPartnerId == vendor.id }
            }
            matchingVendor?.enabled = isChecked
        }
    }

    /**
     * Binds the view holder with the vendor partner data.
     * This includes setting the vendor's name, localized privacy policy button text,
     * setting the initial state of the consent switch, and setting up interaction listeners.
     * @param viewHolder The [MultiTypeItemAdapter.ItemViewHolder] to bind data to.
     * @param position The adapter position of the item.
     * @param payloads List of payloads for partial updates.
     */
    override fun bindViewHolder(
        viewHolder: MultiTypeItemAdapter.ItemViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        // A safe cast is used: if the holder carries a different binding type, nothing is bound
        // and binding stays null.
        binding = viewHolder.binding as? ItemAdditionalVendorPartnerBinding
        binding?.apply {
            itemTitle.text = additionalVendorPartner.additionalVendor.name
            partnerPrivacyPolicyButton.text =
                viewModel.getLocalizedString(R.string.consent_view_partner_pp_button)
            // The switch state is set before setupListeners registers this item's callback, so the
            // initial value is not reported as a toggle by this item.
            itemSwitch.isChecked = additionalVendorPartner.additionalVendor.enabled
            setupListeners(this)
        }
    }

    private var binding: ItemAdditionalVendorPartnerBinding? = null

    override fun unbindViewHolder(holder: MultiTypeItemAdapter.ItemViewHolder) {
        // The reference is dropped on unbind so this item does not keep a recycled view alive.
        binding = null
        super.unbindViewHolder(holder)
    }

    /**
     * Items match only on equal additionalVendor values. viewModel and enableAll are ignored, and
     * any other item type gives false.
     */
    override fun isSameItem(item: FlexibleItem): Boolean = (item as? VendorPartnerItem)?.let {
        additionalVendorPartner.additionalVendor == item.additionalVendorPartner.additionalVendor
    } == true

    override fun createViewBinding(view: View): ViewBinding {
        // Looks up every required child view; the id of the first missing one is reported
        var id = R.id.expandable_indicator
        val expandableIndicator = view.findViewById<ImageView>(id)
        if (expandableIndicator != null) {
            id = R.id.item_switch
            val itemSwitch = view.findViewById<SwitchCompat>(id)
            if (itemSwitch != null) {
                id = R.id.item_title
                val itemTitle = view.findViewById<TextView>(id)
                if (itemTitle != null) {
                    id = R.id.partner_privacy_policy_button
                    val partnerPrivacyPolicyButton = view.findViewById<TextView>(id)
                    if (partnerPrivacyPolicyButton != null) {
                        id = R.id.toggle_container
                        val toggleContainer = view.findViewById<LinearLayout>(id)
                        if (toggleContainer != null) {
                            // The root view must itself be a LinearLayout; any other root throws
                            // ClassCastException here.
                            return ItemAdditionalVendorPartnerBinding(
                                view as LinearLayout,
                                expandableIndicator,
                                itemSwitch,
                                itemTitle,
                                partnerPrivacyPolicyButton,
                                toggleContainer
                            )
                        }
                    }
                }
            }
        }
        // id still holds the last lookup that failed, so the message names that view, e.g.
        // item_title when only the indicator and switch exist.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Toggles the visibility of the additional information section (privacy policy button)
     * and updates the expansion indicator's icon.
     * @receiver The [ItemAdditionalVendorPartnerBinding] of the current item.
     */
    fun ItemAdditionalVendorPartnerBinding.toggleExpansion() {
        val partnerPrivacyPolicyButton = this.partnerPrivacyPolicyButton
        // The state is read once, so exactly one of the two branches below runs. INVISIBLE and
        // GONE both count as collapsed.
        val isVisible = partnerPrivacyPolicyButton.visibility == View.VISIBLE

        if (isVisible) {
            partnerPrivacyPolicyButton.hide()
            expandableIndicator.setImageResource(R.drawable.privonor_arrow_right)
        }
        if (!isVisible) {
            partnerPrivacyPolicyButton.makeVisible()
            expandableIndicator.setImageResource(R.drawable.privonor_arrow_down)
        }
    }
}
