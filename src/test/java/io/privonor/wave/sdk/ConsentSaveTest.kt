package io.privonor.wave.sdk

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.privonor.wave.ConsentData
import io.privonor.wave.R
import io.privonor.wave.SdkHolder
import io.privonor.wave.TcfConsentViewModel
import io.privonor.wave.TcfPartnerDialog
import io.privonor.wave.TestSupport
import io.privonor.wave.sdk.ConsentSupport.click
import io.privonor.wave.sdk.ConsentSupport.dialog
import io.privonor.wave.sdk.ConsentSupport.row
import io.privonor.wave.sdk.ConsentSupport.rows
import io.privonor.wave.sdk.ConsentSupport.scrollThrough
import io.privonor.wave.standin.AdServerStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** One scenario: choices made on the second layer are saved as a TC string and IAB keys, and read back. */
@RunWith(RobolectricTestRunner::class)
class ConsentSaveTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun savedChoicesBecomeTcStringAndIabKeysAndDecodeBack() {
        val consent = ConsentSupport.initialize(server)
        assertFalse(PrivonorWave.hasUserConsent())
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = ConsentSupport.Events()
        PrivonorWave.openConsentScreen(host, events)
        val controller = ConsentSupport.startedScreen(host, layer = 1)
        val screen = controller.get()

        // All on, then purpose 2 (and its legitimate interest) and the special feature off.
        screen.click(R.id.manage_button)
        val rows = screen.requireViewById<RecyclerView>(R.id.purpose_list).rows()
        screen.click(R.id.item_switch)
        val purpose2 = rows.row("Use limited data to select advertising")
        purpose2.click(R.id.item_switch)
        purpose2.click(R.id.legitimate_interest_switch)
        rows.row("Use precise geolocation data").click(R.id.item_switch)
        // Scrolled through a short list, rows bind again to recycled holders: the choices stay and
        // each purpose keeps its learn-more link.
        val list = screen.requireViewById<RecyclerView>(R.id.purpose_list)
        list.scrollThrough()
        val rebound = list.rows()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf("Store and/or access information on a device", "Use limited data to select advertising")
            .map { rebound.row(it).requireViewById<View>(R.id.learn_more).visibility })
        screen.click(R.id.save_button)
        assertTrue(screen.isFinishing)
        controller.destroy()
        assertEquals(listOf("presented", "finished"), events.list)
        assertTrue(PrivonorWave.hasUserConsent())

        // The IAB keys in the app's default preferences.
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(app.packageName + "_preferences", 0)
        val expected = mapOf(
            "IABTCF_CmpSdkID" to 409, "IABTCF_CmpSdkVersion" to 1, "IABTCF_PolicyVersion" to 4,
            "IABTCF_gdprApplies" to 1, "IABTCF_PublisherCC" to "DE", "IABTCF_PurposeOneTreatment" to 0,
            "IABTCF_UseNonStandardTexts" to 0, "IABTCF_PurposeConsents" to "10",
            "IABTCF_PurposeLegitimateInterests" to "00", "IABTCF_SpecialFeaturesOptIns" to "0",
            "IABTCF_VendorConsents" to "0".repeat(754) + "1", "IABTCF_VendorLegitimateInterests" to "0".repeat(754) + "1",
            "IABTCF_AddtlConsent" to "2~89~dv.",
        )
        assertEquals(expected, prefs.all.filterKeys { it in expected })
        assertTrue(prefs.getString("IABTCF_TCString", "")!!.isNotEmpty())

        // The view model's decode path reads the same choices back from the stored string.
        val viewModel = TcfConsentViewModel(app, SdkHolder.taskExecutors, consent)
        viewModel.updateModelInBackground()
        TestSupport.waitFor { viewModel.tcfModel != null }
        val config = viewModel.tcfModel!!.tcfConfig!!
        val gvl = config.gvlModel
        assertEquals(mapOf("1" to true, "2" to false), gvl.purposes.mapValues { it.value.enabled })
        assertEquals(mapOf("1" to false, "2" to false), gvl.purposes.mapValues { it.value.legIntEnabled })
        assertFalse(gvl.specialFeatures!!["1"]!!.enabled)
        assertTrue(gvl.vendors["755"]!!.enabled && gvl.vendors["755"]!!.legIntEnabled)
        assertTrue(config.additionalVendors!!["3001"]!!.enabled && config.googleVendors!!["89"]!!.enabled)

        // With consent stored, force opens the second layer, on the stored choices: saved with the
        // partner's legitimate interest switched off, only that key changes.
        PrivonorWave.openConsentScreen(host, null, force = true)
        val again = ConsentSupport.startedScreen(host, layer = 2).get()
        again.requireViewById<RecyclerView>(R.id.purpose_list).rows().last().click(R.id.toggle_container)
        again.dialog<TcfPartnerDialog>().requireViewById<RecyclerView>(R.id.partner_list).rows().row("Stand-in Ad Partner")
            .click(R.id.legitimate_interest_switch)
        again.click(R.id.save_button)
        assertEquals(expected + ("IABTCF_VendorLegitimateInterests" to "0".repeat(755)), prefs.all.filterKeys { it in expected })

        // A vendor list in which no vendor declares legitimate-interest purposes still saves every key.
        val model = consent.readTcfModel()!!
        model.tcfConfig = ConsentData.fromJson(JSONObject(model.tcfConfig!!.toJSONString()).apply {
            getJSONObject("gvl").getJSONObject("vendors").getJSONObject("755").remove("legIntPurposes")
        })
        prefs.edit().clear().commit()
        consent.generateTcString(model, 2)
        assertEquals(expected.keys, prefs.all.keys.filter { it in expected }.toSet())
    }
}
