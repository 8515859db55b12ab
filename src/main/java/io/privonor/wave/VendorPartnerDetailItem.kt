/*
 * Fills one expandable row of the partner list with a vendor's name, purposes, special purposes,
 * features and legitimate-interest purposes, and connects the row's controls to the view model.
 * createViewBinding looks up each child view it needs by ID and packs them into a
 * PartnerDetailItemBinding. bindViewHolder then fills the text from the vendor and the GVL lookup
 * maps, sets both switches from stored vendor state, and only after that attaches listeners.
 * Clicks post URLs or data-category maps to the view model, the legitimate-interest switch writes
 * into the view model's vendor record, and the row switch is registered with the shared enableAll
 * group. unbindViewHolder clears the switch listeners and the held binding, so a recycled row
 * stops writing to this vendor.
 */
package io.privonor.wave

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import io.privonor.wave.MultiTypeItemAdapter.ItemViewHolder

/**
 * [FlexibleItem] for partner detail specific view
 *
 * Partner detail FlexibleItem to display the following,
 *
 * title, data collection, data usage and legitimate interest
 *
 *
 * @property viewModel                  an [TcfConsentViewModel]
 * @property partner                     concrete instance of [VendorPartner]
 * @property enableAll                        instance of [SwitchGroup]
 */
internal class VendorPartnerDetailItem constructor(
    private val viewModel: TcfConsentViewModel,
    private val partner: VendorPartner,
    private val enableAll: SwitchGroup
) : FlexibleItem() {
    /**
     * Holds the binding from the latest bindViewHolder. It stays null when the holder carries
     * another binding type, and unbindViewHolder sets it back to null.
     */
    private var binding: PartnerDetailItemBinding? = null

    /**
     * The layout resource ID doubles as the view type number, so the type value is the
     * item_partner_detail layout ID itself.
     */
    override val itemViewType: Int get() {
        return R.layout.item_partner_detail
    }

    /**
     * Binds views to the interaction listeners
     *
     * @param w the item's view binding
     */
    private fun bindListeners(w: PartnerDetailItemBinding) {
        // The title and the arrow both call toggleCollapsible, so either one expands or collapses
        // the same section.
        w.itemTitle.setOnClickListener { v: View -> onTitleClick(w, v) }
        w.expandableIndicator.setOnClickListener { v: View ->
            onIndicatorClick(
                w,
                v
            )
        }
        // Only the legitimate-interest switch gets a direct listener here. The row switch is
        // handed to enableAll below, and its changes arrive through the lambda given to addChild.
        w.legitimateInterestSwitch.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            onPartnerSwitchChanged(
                buttonView,
                isChecked
            )
        }
        w.legitimateExplanationButton.setOnClickListener { v: View ->
            onLegitimateExplanationClick(
                v
            )
        }
        w.partnerPrivacyPolicyButton.setOnClickListener { v: View ->
            onPrivacyPolicyClick(
                v
            )
        }
        w.dataCategoryTextButton.setOnClickListener { v: View -> onDataCategoryClick(v) }
        // The row switch joins enableAll under the key "p-" followed by the partner key, so a key
        // of 42 gives "p-42". The lambda copies each Boolean it receives into
        // partner.vendor.enabled, which bindViewHolder reads back to set the switch.
        enableAll.addChild("p-" + partner.key, w.itemSwitch) { enabled: Boolean ->
            partner.vendor.enabled = enabled
        }
    }

    private fun onTitleClick(w: PartnerDetailItemBinding, v: View) {
        toggleCollapsible(w)
    }

    private fun onIndicatorClick(w: PartnerDetailItemBinding, v: View) {
        toggleCollapsible(w)
    }

    /**
     * Writes into the vendor found in the view model's GVL vendor map under partner.key, not
     * through partner.vendor. If any link in that chain is null, the change is only logged.
     */
    private fun onPartnerSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        Logger.logInfo("TCFViewModel#onPartnerSwitchChangeFor: ${partner.key} : $isChecked")
        val vendor = viewModel.tcfModel?.tcfConfig?.gvlModel?.vendors?.get(partner.key)
        if (vendor != null) {
            // Any change marks the vendor as toggled and records the checked value.
            vendor.legitimateInterestToggled = true
            vendor.legIntEnabled = isChecked
        }
    }

    private fun onDataCategoryClick(v: View) {
        // Posts a filtered copy of the GVL data-category map that keeps an entry only when its
        // value's id appears in the vendor's dataDeclaration. With categories whose ids are 1, 2
        // and 3 and a declaration of [1, 3], the posted map holds the entries for ids 1 and 3. A
        // null dataDeclaration keeps none, and a null category map posts null.
        Logger.logInfo("VendorPartnerDetailItem#registerListener: dataCategory")
        // only the data categories declared by this vendor
        viewModel.dataCategoryEvents.value = partner.gvlModel?.dataCategories?.filter { entry ->
            partner.vendor.dataDeclaration?.contains(entry.value.id) ?: false
        }
    }

    private fun onPrivacyPolicyClick(v: View) {
        Logger.logInfo("VendorPartnerDetailItem#registerListener: partnerPrivacyPolicy")
        // url in the configured language, else the first one
        val url = partner.vendor.urls.firstOrNull {
            it.langId == viewModel.tcfModel?.tcf?.config_language
        } ?: partner.vendor.urls[0]
        // Only the privacy field of the chosen URL entry is posted; onLegitimateExplanationClick
        // repeats the same language choice.
        viewModel.postUrl(url.privacy)
    }

    private fun onLegitimateExplanationClick(v: View) {
        Logger.logInfo("VendorPartnerDetailItem#registerListener: legitimateExplanationButton")
        // url in the configured language, else the first one
        val url = partner.vendor.urls.firstOrNull {
            it.langId == viewModel.tcfModel?.tcf?.config_language
        } ?: partner.vendor.urls[0]
        // When the chosen entry has no legIntClaim, nothing is posted, and no other URL entry is
        // tried.
        val legitimateInterestUrl = url.legIntClaim
        if (legitimateInterestUrl != null) {
            viewModel.postUrl(legitimateInterestUrl)
        }
    }

    /**
     * Binds the data purposes, features, etc.,
     *
     * @param viewHolder instance of [ItemViewHolder]
     * @param position   index of the item which needs binding
     * @param payloads   extra data if any
     */
    override fun bindViewHolder(
        viewHolder: ItemViewHolder, position: Int, payloads: List<Any>
    ) {
        // The safe cast leaves binding null when the holder carries another binding type, and then
        // nothing below runs.
        binding = viewHolder.binding as? PartnerDetailItemBinding
        if (binding != null) {
            val w = binding!!
            w.itemTitle.setText(partner.vendor.name)
            // Consent-based purposes take names from the GVL purposes map and days from the
            // vendor's per-purpose retention map. describePurposes returns a string whenever the
            // vendor's purposes list is non-null, even an empty one whose text is just HEADER plus
            // FOOTER, so the title is set in that case too.
            val consentBasedPurposesText: String? = describePurposes(
                partner.vendor.purposes, partner.gvlModel?.purposes,
                partner.vendor.dataRetention?.purposes
            )
            if (consentBasedPurposesText != null) {
                w.consentBasedPurposesTitle.setText(viewModel.getLocalizedString(R.string.consent_consent_based_purposes))
                w.consentBasedPurposesDesc.setText(consentBasedPurposesText)
            }
            // Special purposes pass an empty map when the GVL model has none. Every id then finds
            // no name and is dropped, leaving HEADER plus FOOTER as the text whenever the vendor
            // lists special purposes.
            val specialPurposesText: String? = describePurposes(
                partner.vendor.specialPurposes,
                partner.gvlModel?.specialPurposes ?: emptyMap(),
                partner.vendor.dataRetention?.specialPurposes
            )
            if (specialPurposesText != null) {
                w.consentSpecialPurposesTitle.setText(viewModel.getLocalizedString(R.string.consent_special_purposes_section_header))
                w.consentSpecialPurposesDesc.setText(specialPurposesText)
            }
            // Feature ids are turned into strings to look up names in the GVL features map, and
            // ids without a name are dropped. For features [1, 2] where only "1" resolves to "Name
            // A", the text is HEADER + "Name A" + FOOTER.
            if (partner.vendor.features != null) {
                val features: String? = partner.vendor.features
                    ?.map { partner.gvlModel?.features?.get(it.toString())?.name }
                    ?.filterNotNull()
                    ?.joinToString(HEADER, HEADER, FOOTER)
                if (features != null) {
                    w.consentFeaturesTitle.setText(viewModel.getLocalizedString(R.string.consent_features_section_header))
                    w.consentFeaturesDesc.setText(features)
                }
            }
            // Legitimate-interest purpose names come from the same GVL purposes map as the consent
            // purposes.
            var legitimates = partner.vendor.legIntPurposes
                ?.map { partner.gvlModel?.purposes?.get(it.toString())?.name }
                ?.filterNotNull()
                ?.toMutableList()
            // An empty result is turned into null so that, unlike the sections above, a vendor
            // with no resolvable names gets this block hidden instead of a lone bullet.
            if (legitimates.isNullOrEmpty()) {
                legitimates = null
            }
            val legitimateList: String? = legitimates?.joinToString(HEADER, HEADER, FOOTER)
            // Because HEADER is always the prefix, a non-null list yields a non-empty string, so
            // which branch runs depends on the null set above.
            if (legitimateList != null && !legitimateList.isEmpty()) {
                w.consentLegitimateTitle.setText(viewModel.getLocalizedString(R.string.consent_legitimate_interest_section_header))
                // The localized description is used as a format string, with the vendor name as
                // its one argument.
                w.consentLegitimateDesc.setText(
                    String.format(
                        viewModel.getLocalizedString(R.string.consent_legitimate_interest_description),
                        partner.vendor.name
                    )
                )
                w.legitimateInterestTitle.setText(viewModel.getLocalizedString(R.string.consent_legitimate_interest))
                w.legitimateExplanationButton.setText(viewModel.getLocalizedString(R.string.consent_partners_legitimate_interest_explanation))
                w.legitimateListDesc.setText(legitimateList)
                // Shown again, as a recycled row may come from a vendor whose block was hidden.
                w.legitimateInterestContainer.makeVisible()
                w.consentLegitimateTitle.makeVisible()
                w.legitimateListDesc.makeVisible()
                w.legitimateExplanationButton.makeVisible()
                w.consentLegitimateDesc.makeVisible()
            } else {
                w.legitimateInterestContainer.hide()
                w.consentLegitimateTitle.hide()
                w.legitimateListDesc.hide()
                w.legitimateExplanationButton.hide()
                w.consentLegitimateDesc.hide()
            }
            // Both button labels are set on every bind, whichever sections received text.
            w.dataCategoryTextButton.setText(viewModel.getLocalizedString(R.string.consent_categories_of_data_button))
            w.partnerPrivacyPolicyButton.setText(viewModel.getLocalizedString(R.string.consent_view_partner_pp_button))
            // The switches are set from the stored vendor state before bindListeners runs, so the
            // group gets the row switch already showing that state.
            w.itemSwitch.setChecked(partner.vendor.enabled)
            w.legitimateInterestSwitch.setChecked(partner.vendor.legIntEnabled)
            bindListeners(w)
        }
    }

    /**
     * Unbinds the view
     *
     * @param holder instance of [ItemViewHolder]
     */
    override fun unbindViewHolder(holder: ItemViewHolder) {
        // The holder's switches drop this item's listeners, so the next item's bind does not
        // write to this vendor.
        (holder.binding as? PartnerDetailItemBinding)?.run {
            itemSwitch.setOnCheckedChangeListener(null)
            legitimateInterestSwitch.setOnCheckedChangeListener(null)
        }
        // The next bindViewHolder sets the field again from whatever holder it receives.
        binding = null
        super.unbindViewHolder(holder)
    }

    /**
     * Identity is decided by the vendor object alone. Two items with equal vendors count as the
     * same even if their partner wrappers or enableAll groups differ.
     */
    override fun isSameItem(item: FlexibleItem): Boolean {
        return if (item !is VendorPartnerDetailItem) {
            false
        } else {
            partner.vendor == item.partner.vendor
        }
    }

    private fun toggleCollapsible(w: PartnerDetailItemBinding) {
        // The visibility is read once, and both branches test that saved value. After the first
        // branch hides the container, the second does not see the new state and reopen it, so
        // exactly one branch runs per call.
        val isVisible: Boolean = w.collapsibleContainer.visibility == View.VISIBLE
        if (isVisible) {
            w.collapsibleContainer.hide()
            // A right arrow marks the section collapsed; a down arrow, set below, marks it
            // expanded.
            w.expandableIndicator.setImageResource(R.drawable.privonor_arrow_right)
        }
        if (!isVisible) {
            w.collapsibleContainer.makeVisible()
            w.expandableIndicator.setImageResource(R.drawable.privonor_arrow_down)
        }
    }

    /**
     * Looks up each child view by ID in a fixed order and builds the binding only when all twenty
     * are found.
     */
    override fun createViewBinding(view: View): PartnerDetailItemBinding {
        // id is reassigned before each lookup. When a lookup returns null and control falls out of
        // the nest, id still names the view that was missing.
        var id: Int = R.id.collapsible_container
        val collapsibleContainer = view.findViewById<LinearLayout>(id)
        if (collapsibleContainer != null) {
            id = R.id.consent_based_purposes_desc
            val consentBasedPurposesDesc = view.findViewById<TextView>(id)
            if (consentBasedPurposesDesc != null) {
                id = R.id.consent_based_purposes_title
                val consentBasedPurposesTitle = view.findViewById<TextView>(id)
                if (consentBasedPurposesTitle != null) {
                    id = R.id.consent_features_desc
                    val consentFeaturesDesc = view.findViewById<TextView>(id)
                    if (consentFeaturesDesc != null) {
                        id = R.id.consent_features_title
                        val consentFeaturesTitle = view.findViewById<TextView>(id)
                        if (consentFeaturesTitle != null) {
                            id = R.id.consent_legitimate_desc
                            val consentLegitimateDesc = view.findViewById<TextView>(id)
                            if (consentLegitimateDesc != null) {
                                id = R.id.consent_legitimate_title
                                val consentLegitimateTitle = view.findViewById<TextView>(id)
                                if (consentLegitimateTitle != null) {
                                    id = R.id.consent_special_purposes_desc
                                    val consentSpecialPurposesDesc = view.findViewById<TextView>(id)
                                    if (consentSpecialPurposesDesc != null) {
                                        id = R.id.consent_special_purposes_title
                                        val consentSpecialPurposesTitle =
                                            view.findViewById<TextView>(id)
                                        if (consentSpecialPurposesTitle != null) {
                                            id = R.id.data_category_text_button
                                            val dataCategoryTextButton =
                                                view.findViewById<TextView>(id)
                                            if (dataCategoryTextButton != null) {
                                                id = R.id.expandable_indicator
                                                val expandableIndicator =
                                                    view.findViewById<ImageView>(id)
                                                if (expandableIndicator != null) {
                                                    id = R.id.item_switch
                                                    val itemSwitch =
                                                        view.findViewById<SwitchCompat>(id)
                                                    if (itemSwitch != null) {
                                                        id = R.id.item_title
                                                        val itemTitle = view.findViewById<TextView>(id)
                                                        if (itemTitle != null) {
                                                            id = R.id.legitimate_explanation_button
                                                            val legitimateExplanationButton =
                                                                view.findViewById<TextView>(id)
                                                            if (legitimateExplanationButton != null) {
                                                                id =
                                                                    R.id.legitimate_interest_container
                                                                val legitimateInterestContainer =
                                                                    view.findViewById<LinearLayout>(
                                                                        id
                                                                    )
                                                                if (legitimateInterestContainer != null) {
                                                                    id =
                                                                        R.id.legitimate_interest_switch
                                                                    val legitimateInterestSwitch =
                                                                        view.findViewById<SwitchCompat>(
                                                                            id
                                                                        )
                                                                    if (legitimateInterestSwitch != null) {
                                                                        id =
                                                                            R.id.legitimate_interest_title
                                                                        val legitimateInterestTitle =
                                                                            view.findViewById<TextView>(
                                                                                id
                                                                            )
                                                                        if (legitimateInterestTitle != null) {
                                                                            id =
                                                                                R.id.legitimate_list_desc
                                                                            val legitimateListDesc =
                                                                                view.findViewById<TextView>(
                                                                                    id
                                                                                )
                                                                            if (legitimateListDesc != null) {
                                                                                id =
                                                                                    R.id.partner_privacy_policy_button
                                                                                val partnerPrivacyPolicyButton =
                                                                                    view.findViewById<TextView>(
                                                                                        id
                                                                                    )
                                                                                if (partnerPrivacyPolicyButton != null) {
                                                                                    id =
                                                                                        R.id.toggle_container
                                                                                    val toggleContainer =
                                                                                        view.findViewById<LinearLayout>(
                                                                                            id
                                                                                        )
                                                                                    if (toggleContainer != null) {
                                                                                        // Arguments follow the binding's constructor order
                                                                                        // with the root first. The cast throws if the root
                                                                                        // view is not a LinearLayout.
                                                                                        return PartnerDetailItemBinding(
                                                                                            view as LinearLayout,
                                                                                            collapsibleContainer,
                                                                                            consentBasedPurposesDesc,
                                                                                            consentBasedPurposesTitle,
                                                                                            consentFeaturesDesc,
                                                                                            consentFeaturesTitle,
                                                                                            consentLegitimateDesc,
                                                                                            consentLegitimateTitle,
                                                                                            consentSpecialPurposesDesc,
                                                                                            consentSpecialPurposesTitle,
                                                                                            dataCategoryTextButton,
                                                                                            expandableIndicator,
                                                                                            itemSwitch,
                                                                                            itemTitle,
                                                                                            legitimateExplanationButton,
                                                                                            legitimateInterestContainer,
                                                                                            legitimateInterestSwitch,
                                                                                            legitimateInterestTitle,
                                                                                            legitimateListDesc,
                                                                                            partnerPrivacyPolicyButton,
                                                                                            toggleContainer
                                                                                        )
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup failed. For example, if item_switch is absent, every lookup
        // before it succeeded and id still holds R.id.item_switch, so its resource name appears in
        // the message.
        val missingId: String = view.getResources().getResourceName(id)
        throw NullPointerException("Missing required view with ID: $missingId")
    }

    /**
     * Builds a bulleted list of the names of [purposes], each followed by its
     * retention period in days when that is greater than zero.
     */
    private fun describePurposes(
        purposes: List<Int>?, purposesModel: Map<String, GvlDetailModel>?,
        retentions: Map<String, Int>?
    ): String? {
        // A null purposes list gives null, which makes the caller leave that section's text unset.
        if (purposes != null) {
            // Traced: purposes [1, 2] named "A" and "B", retentions {"1": 30} and a null
            // stdRetention give HEADER + "A. " + the retention sentence for 30 + HEADER + "B" +
            // FOOTER.
            return purposes
                .mapNotNull { it: Int ->
                    val p: GvlDetailModel? = purposesModel?.get(it.toString())
                    var retention: Int? = retentions?.get(it.toString())
                    // A purpose with no own retention entry falls back to the vendor's
                    // stdRetention, and to 0 when that or the whole data retention is null. For id
                    // 3 with retentions {"1": 30} and stdRetention 90, retention becomes 90.
                    retention = if (retention == null) {
                        partner.vendor.dataRetention?.stdRetention ?: 0
                    } else {
                        retention
                    }
                    // Zero or a negative count is treated as no period, so only a positive value
                    // adds the retention sentence.
                    val days: Int? = if (retention > 0) retention else null
                    // When the name map has no entry for the id, run on null yields null and
                    // mapNotNull drops that purpose, even if it has a retention.
                    p?.run {
                        if (days != null) {
                            Logger.logInfo("VendorPartnerDetailItem#getSectionDesc: days: = $days")
                            // The labelled return leaves only this element's lambda. It produces
                            // the name, a period and the localized retention sentence formatted
                            // with the day count, so "Storage" with 30 days becomes "Storage. "
                            // followed by that sentence.
                            return@mapNotNull this.name + ". " + String.format(
                                viewModel.getLocalizedString(R.string.consent_data_retention_info),
                                days
                            )
                        }
                        // Without a positive retention, the bare name is the lambda's result.
                        this.name
                    }
                }
                .joinToString(HEADER, HEADER, FOOTER)
        }
        return null
    }

    /**
     * Every joinToString in this class uses HEADER as both separator and prefix and FOOTER as
     * postfix. Each entry therefore starts on a new line with a bullet, and the list ends with a
     * blank line.
     */
    companion object {
        private const val HEADER: String = "\n \u2022 "
        private const val FOOTER: String = "\n\n"
    }
}
