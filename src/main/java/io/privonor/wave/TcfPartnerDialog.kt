/*
 * Shows a dialog that lists consent partners, binding each row to the activity-scoped view model
 * and its partner switch group. onCreateView builds the binding from the inflated layout.
 * onViewCreated then fills the list with GVL vendors, a section header and the other partners, and
 * links the header switch to both switch groups. The binding must exist before onViewCreated runs.
 */
package io.privonor.wave

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.privonor.wave.ui.tcf.PrivonorTCFActivity

/**
 * Lists GVL and other partners. The toggle is wired into both switch groups of the view model, so
 * the FragmentManager can recreate the dialog, e.g. after a rotation.
 */
internal class TcfPartnerDialog : DialogFragment() {
    /**
     * Both groups are read from the view model on every access, so a recreated dialog reaches the
     * same groups as the one it replaced.
     */
    private val enableAll: SwitchGroup get() = viewModel.enableAll
    private val enableAllPartners: SwitchGroup get() = viewModel.enableAllPartners
    lateinit var binding: DialogTcfPartnerBinding

    private val adapter: MultiTypeItemAdapter by lazy {
        MultiTypeItemAdapter()
    }

    /**
     * Throws ClassCastException unless the host activity is a PrivonorTCFActivity; the model is
     * scoped to that activity, so every dialog instance in it gets the same one.
     */
    val viewModel: TcfConsentViewModel by lazy {
        val activity = requireActivity() as PrivonorTCFActivity
        ViewModelProvider(activity, AdViewModelFactory(activity)).get(TcfConsentViewModel::class.java)
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.dialog_tcf_partner, container, false)
        // Binds the dialog views; the id of the first missing view is reported
        var missingId = R.id.ad_pref_desc
        // Each id is stored in missingId before its lookup, so if item_switch is absent the
        // exception names item_switch and no later view is checked.
        val adPrefDesc = view.findViewById<TextView>(missingId)
        if (adPrefDesc != null) {
            missingId = R.id.ad_pref_title
            val adPrefTitle = view.findViewById<TextView>(missingId)
            if (adPrefTitle != null) {
                missingId = R.id.iab_tcf_partner_header
                val partnerHeader = view.findViewById<TextView>(missingId)
                if (partnerHeader != null) {
                    missingId = R.id.item_switch
                    val itemSwitch = view.findViewById<SwitchCompat>(missingId)
                    if (itemSwitch != null) {
                        missingId = R.id.item_title
                        val itemTitle = view.findViewById<TextView>(missingId)
                        if (itemTitle != null) {
                            missingId = R.id.partner_list
                            val partnerList = view.findViewById<RecyclerView>(missingId)
                            if (partnerList != null) {
                                missingId = R.id.toggle_container
                                val toggleContainer = view.findViewById<LinearLayout>(missingId)
                                if (toggleContainer != null) {
                                    // The cast needs the layout root to be a LinearLayout; any
                                    // other root throws ClassCastException.
                                    binding = DialogTcfPartnerBinding(
                                        view as LinearLayout,
                                        adPrefDesc,
                                        adPrefTitle,
                                        partnerHeader,
                                        itemSwitch,
                                        itemTitle,
                                        partnerList,
                                        toggleContainer
                                    )
                                    return binding.rootLayout
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName yields the full name, with package, type and entry, for the message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding.partnerList) {
            adapter = this@TcfPartnerDialog.adapter
            // The cast requires a LinearLayoutManager already set on the list; the divider then
            // follows its orientation.
            val orientation = (layoutManager as LinearLayoutManager).orientation
            addItemDecoration(DividerItemDecoration(context, orientation))
        }
        binding.adPrefDesc.text =
            viewModel.getLocalizedString(R.string.consent_partners_description)
        with(binding.itemSwitch) {
            // The switch starts checked only when the view model reports all selections accepted.
            isChecked = viewModel.isAllSelectionsAccepted()
        }

        val list = ArrayList<FlexibleItem>()
        // Any null link from the model to the vendor map skips this part, leaving only the header
        // and other partners.
        viewModel.tcfModel
            ?.tcfConfig?.gvlModel?.vendors
            ?.toList()
            ?.sortedWith(VendorNameComparator())
            ?.forEach { (id, vendor) ->
                list.add(
                    VendorPartnerDetailItem(
                        viewModel,
                        VendorPartner(id, vendor, viewModel.tcfModel?.tcfConfig?.gvlModel),
                        enableAllPartners
                    )
                )
            }

        // toMutableMap copies, so the putAll below leaves the config's map unchanged.
        val additionalVendors: MutableMap<String, AdditionalVendor> =
            viewModel.tcfModel?.tcfConfig?.additionalVendors?.toMutableMap() ?: mutableMapOf()
        // Only Google vendors without an otherPartnerId are added, and putAll replaces an
        // additional vendor with the same key, so key "5" in both maps yields the Google entry.
        additionalVendors.putAll(
            viewModel.tcfModel?.tcfConfig?.googleVendors
                ?.filterValues { it.otherPartnerId == null }
                ?.map { (id, vendor) ->
                    id to AdditionalVendor(
                        vendor.id,
                        vendor.name,
                        vendor.pp,
                        vendor.enabled,
                        true
                    )
                }?.toMap() ?: mapOf()
        )

        // The header is added even when no other partners follow.
        list.add(PrefTitleItem(viewModel.getLocalizedString(R.string.consent_other_partners_section_header)))
        additionalVendors.toList().sortedWith(AdapterNameComparator())
            .forEach { (id, vendor) ->
                list.add(
                    VendorPartnerItem(
                        viewModel, AdditionalVendorPartner(
                            id,
                            vendor,
                            viewModel.tcfModel?.tcfConfig?.gvlModel
                        ), enableAllPartners
                    )
                )
            }

        adapter.submitList(list)
        // The header switch is made the master of the partner group, and is also added to the
        // enableAll group under the key master with an empty callback.
        enableAllPartners.bindMaster(
            master = binding.itemSwitch,
            null
        )

        enableAll.addChild("master", child = binding.itemSwitch) {
            // no-op
        }
    }
}
