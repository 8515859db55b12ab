package io.privonor.wave.sdk

import com.facebook.ads.AudienceNetworkAds
import io.privonor.wave.TestSupport
import io.privonor.wave.api.ssp.service.v1.RequestAdExt
import io.privonor.wave.sdk.adapter.MetaAdapterInfo
import io.privonor.wave.sdk.adapter.MintegralAdapterInfo
import io.privonor.wave.sdk.adapter.PangleAdapterInfo
import io.privonor.wave.sdk.adapter.PrivonorAdaptersType
import io.privonor.wave.sdk.adapter.VungleAdapterInfo
import io.privonor.wave.standin.AdServerStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

/** Enabling the network adapters (before and after initialize) and their bidder tokens in the ad request. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a_ must run while the SDK is not initialized yet
class AdaptersTest {

    companion object {
        /**
         * The server lives in the companion so every test uses the same one and it is closed once,
         * after the class.
         */
        val server = AdServerStandIn().start()
        @JvmStatic @AfterClass fun stop() = server.close()
    }

    private val meta = MetaAdapterInfo("meta-app", "meta-placement")
    private val mintegral = MintegralAdapterInfo("mtg-app", "mtg-key", "mtg-placement", "mtg-unit")
    private val pangle = PangleAdapterInfo("pangle-app", "pangle-placement")
    private val vungle = VungleAdapterInfo("vungle-app", "vungle-placement")

    private class Completions : PrivonorAdapterListener {
        val results = mutableListOf<Exception?>()
        override fun onComplete(error: Exception?) { results += error }
    }

    private fun initialize() = PrivonorWave.initialize(TestSupport.pointAt(server), cmpDisabled = true)

    /** Asks for an interstitial and returns the extensions of the ad request the stand-in received. */
    private fun requestExt(): RequestAdExt {
        // Deriving the id from the count of recorded requests makes each id new, so the wait below
        // matches only this call's request.
        val id = "no_fill_${server.adRequests.size}" // the stand-in records the request and answers no ad
        PrivonorWave.loadInterstitialAd(id)
        TestSupport.waitFor { server.adRequests.any { it.placement_config_id == id } }
        return server.adRequests.first { it.placement_config_id == id }.ext!!
    }

    @Test
    fun a_enabledBeforeInitializeIsStoredAndStartedByInitialize() {
        val listener = Completions()
        PrivonorWave.enableMetaAdapter(meta, listener)
        // The blank app id makes this info invalid, so it is neither stored nor started, which the
        // null ext check below relies on.
        PrivonorWave.enableVungleAdapter(VungleAdapterInfo(" ", "vungle-placement"), listener) // invalid: not stored
        // Before initialize the network SDK has not been started, even though its adapter was
        // enabled.
        assertFalse(AudienceNetworkAds.isInitialized(null))

        initialize()
        assertTrue(AudienceNetworkAds.isInitialized(null))
        // Initialize starts the stored adapter but does not call back the listener given before
        // it.
        assertTrue(listener.results.isEmpty()) // a listener given before initialize is not called

        // Only the started network's token goes out.
        val ext = requestExt()
        assertEquals("meta-app", ext.meta_ext!!.app_id)
        assertTrue(ext.meta_ext!!.bidder_token.isNotEmpty())
        assertNull(ext.vungle_ext)
        assertNull(ext.mintegral_ext)
        assertNull(ext.pangle_ext)
    }

    @Test
    fun b_enabledAfterInitializeStartsAtOnce() {
        initialize()
        val listener = Completions()
        PrivonorWave.enablePangleAdapter(pangle, listener)
        PrivonorWave.enableVungleAdapter(vungle, listener)
        PrivonorWave.enableMintegralAdapter(mintegral, listener)
        PrivonorWave.setAdapter(PrivonorAdaptersType.META, meta, listener)
        // Four nulls: each of the four enable calls reported success before the assertion ran.
        assertEquals(listOf<Exception?>(null, null, null, null), listener.results)
    }

    @Test
    fun c_adRequestCarriesTheTokenOfEachStartedNetwork() {
        initialize()
        PrivonorWave.enableMetaAdapter(meta)
        PrivonorWave.enableMintegralAdapter(mintegral)
        PrivonorWave.enablePangleAdapter(pangle)
        PrivonorWave.enableVungleAdapter(vungle)

        // The tokens come from the network SDKs, initialised with the info's app ids.
        val ext = requestExt()
        assertEquals("meta-app", ext.meta_ext!!.app_id)
        assertTrue(ext.meta_ext!!.bidder_token.isNotEmpty())
        assertEquals("mtg-app", ext.mintegral_ext!!.app_id)
        // These checks only need each token to begin with the app id passed in the info, and the
        // app id itself to be echoed.
        assertTrue(ext.mintegral_ext!!.buyer_uid.startsWith("mtg-app"))
        assertEquals("pangle-app", ext.pangle_ext!!.network_ids.app_id)
        assertTrue(ext.pangle_ext!!.bidding_token.startsWith("pangle-app"))
        assertEquals("vungle-app", ext.vungle_ext!!.app_id)
        assertTrue(ext.vungle_ext!!.bid_token.startsWith("vungle-app"))
    }

    @Test
    fun d_invalidInfoKeepsTheEarlierOneAndNullRemoves() {
        initialize()
        PrivonorWave.enablePangleAdapter(pangle)
        PrivonorWave.enableMetaAdapter(meta)
        // Earlier tests left the MINTEGRAL adapter enabled; a null info removes it.
        PrivonorWave.setAdapter(PrivonorAdaptersType.MINTEGRAL, null, null)
        // The empty placement makes this info invalid, so the pangle info enabled above stays, as
        // the pangle-app assertion shows.
        PrivonorWave.enablePangleAdapter(PangleAdapterInfo("other-app", ""))
        // A tab-only unit is blank too, so nothing is stored and MINTEGRAL stays removed.
        PrivonorWave.enableMintegralAdapter(MintegralAdapterInfo("other-app", "key", "placement", "\t"))
        // This removes the META adapter enabled just above.
        PrivonorWave.setAdapter(PrivonorAdaptersType.META, null, null)

        val ext = requestExt()
        assertEquals("pangle-app", ext.pangle_ext!!.network_ids.app_id)
        assertNull(ext.mintegral_ext)
        assertNull(ext.meta_ext)
    }
}
