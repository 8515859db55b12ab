/*
 * Runs the consent screen over TcfConsentViewModel. onCreate wires the buttons and observers, then
 * starts reading the model; once the privacy text is posted, the category list is built and the
 * chosen layer shown. View model events open a URL or a dialog. Saving writes the TC string for
 * the layer then showing and finishes, and a finishing activity tells the pending listener the
 * consent step is over.
 */
package io.privonor.wave.ui.tcf

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import io.privonor.wave.AdViewModelFactory
import io.privonor.wave.ConsentCategory
import io.privonor.wave.ConsentManager
import io.privonor.wave.FlexibleItem
import io.privonor.wave.LearnMoreDialogFragment
import io.privonor.wave.MultiTypeItemAdapter
import io.privonor.wave.PartnersListItem
import io.privonor.wave.PrefTitleItem
import io.privonor.wave.R
import io.privonor.wave.SdkHolder
import io.privonor.wave.SwitchGroup
import io.privonor.wave.TcfConsentViewModel
import io.privonor.wave.TcfPartnerDataCategoriesDialog
import io.privonor.wave.TcfPartnerDialog
import io.privonor.wave.openUrl

/**
 * The consent screen. Layer 1 shows the privacy text with "accept all" and "manage"; layer 2 the
 * purposes with their switches, the partners and "save". The "cmp.layer" extra picks the layer.
 */
class PrivonorTCFActivity : AppCompatActivity() {
    private lateinit var viewModel: TcfConsentViewModel
    private val adapter = MultiTypeItemAdapter()
    private var layer = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privonor_tcf)
        viewModel = ViewModelProvider(this, AdViewModelFactory(this)).get(TcfConsentViewModel::class.java)
        // Set on every creation, before buildList binds the master switch and items into them, so
        // each activity instance starts from fresh groups.
        viewModel.enableAll = SwitchGroup()
        viewModel.enableAllPartners = SwitchGroup()
        // Read again from the intent on each creation; 1 when the extra is missing.
        layer = intent.getIntExtra("cmp.layer", 1)

        val consentText = findViewById<TextView>(R.id.consent_text)!!
        consentText.movementMethod = LinkMovementMethod.getInstance()
        findViewById<RecyclerView>(R.id.purpose_list)!!.adapter = adapter
        // Accept all marks every consent granted and saves at once, with whichever layer is
        // showing.
        findViewById<View>(R.id.accept_all_button)!!.setOnClickListener {
            viewModel.setAllConsents(true)
            save()
        }
        findViewById<View>(R.id.manage_button)!!.setOnClickListener { showLayer(2) }
        findViewById<View>(R.id.save_button)!!.setOnClickListener { save() }

        // The privacy text is posted once the model is read, so the list is built then.
        viewModel.privacyTextData.observe(this) { text ->
            consentText.text = text
            // Runs again on every posted text; submitList replaces the previous list, so items are
            // not duplicated.
            buildList()
            showLayer(layer)
        }
        viewModel.urlEventsData.observe(this) { url -> url?.let { openUrl(it) } }
        viewModel.learnMoreEventsData.observe(this) { text ->
            text?.let { LearnMoreDialogFragment(it).show(supportFragmentManager, null) }
        }
        viewModel.viewPartnersEventsData.observe(this) {
            TcfPartnerDialog().show(supportFragmentManager, null)
        }
        viewModel.dataCategoryEventsData.observe(this) { map ->
            map?.let { TcfPartnerDataCategoriesDialog(it).show(supportFragmentManager, null) }
        }
        viewModel.updateModelInBackground()
    }

    private fun showLayer(shown: Int) {
        layer = shown
        // Any value other than 1 or 2, say an extra of 3, hides both layers.
        findViewById<View>(R.id.consent_layer_first)!!.visibility = if (shown == 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.consent_layer_second)!!.visibility = if (shown == 2) View.VISIBLE else View.GONE
    }

    /**
     * A title and the items of each category the vendor list has, then the partners row. The
     * master switch is bound before the items join its group.
     */
    private fun buildList() {
        // Without a vendor list nothing is built, not even the partners row, and the master switch
        // stays unbound.
        val gvl = viewModel.tcfModel?.tcfConfig?.gvlModel ?: return
        val master = findViewById<SwitchCompat>(R.id.item_switch)!!
        master.isChecked = viewModel.isAllAccepted()
        viewModel.enableAll.bindMaster(master) { viewModel.setAllConsents(it) }

        val items = ArrayList<FlexibleItem>()
        // Sections follow the enum's declaration order; the when is exhaustive, so a new category
        // fails to compile until it gets a list and a header.
        ConsentCategory.values().forEach { category ->
            val (entries, header) = when (category) {
                ConsentCategory.PURPOSES -> gvl.purposes to R.string.consent_purposes_section_header
                ConsentCategory.SPECIAL_PURPOSES -> gvl.specialPurposes to R.string.consent_special_purposes_section_header
                ConsentCategory.FEATURES -> gvl.features to R.string.consent_features_section_header
                ConsentCategory.SPECIAL_FEATURES -> gvl.specialFeatures to R.string.consent_special_features_section_header
            }
            if (!entries.isNullOrEmpty()) {
                items.add(PrefTitleItem(viewModel.getLocalizedString(header)))
                viewModel.createItems(entries, category)?.let { items.addAll(it) }
            }
        }
        // The partners row is always last, even when every category is skipped.
        items.add(PartnersListItem(viewModel))
        adapter.submitList(items)
    }

    private fun save() {
        // The layer passed is the one showing at save time: 1 after accept all on the first layer,
        // 2 after manage.
        SdkHolder.consentManager.generateTcString(viewModel.tcfModel, layer)
        finish()
    }

    override fun onDestroy() {
        // Only a finishing activity reports, so a recreation keeps the listener; clearing it makes
        // onFinished fire at most once per listener, however the screen is left.
        if (isFinishing) {
            ConsentManager.pendingListener?.onFinished()
            ConsentManager.pendingListener = null
        }
        super.onDestroy()
    }
}
