/*
 * Drives the SDK's public API from one activity and logs each call and each callback through say,
 * which both prints and appends to the shared lines list. onCreate sets up the SDK and the user,
 * profile, acquisition and wrapper values. The other public methods are called from outside to
 * open consent, load and show ads, control banners, enable adapters and send a silent report.
 * Every listener here only logs, so lines is the one record a caller can poll to learn which
 * callbacks have fired and in what order.
 */
package io.privonor.wave.example

import android.app.Activity
import android.os.Bundle
import io.privonor.wave.sdk.PrivonorAdListener
import io.privonor.wave.sdk.PrivonorAdapterListener
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.PrivonorCMPListener
import io.privonor.wave.sdk.PrivonorGender
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import io.privonor.wave.sdk.PrivonorUserProfile
import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.sdk.UserAcquisitionParameters
import io.privonor.wave.sdk.adapter.MetaAdapterInfo
import io.privonor.wave.sdk.adapter.MintegralAdapterInfo
import io.privonor.wave.sdk.adapter.PangleAdapterInfo
import io.privonor.wave.sdk.adapter.VungleAdapterInfo
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** The example app: calls PrivonorWave as an app would and prints each call and what came back. */
class ExampleActivity : Activity() {

    /**
     * initialize is called before the setters and the listener registration. hasUserConsent is
     * logged here and again in openConsent's onFinished, so the value before and after the consent
     * screen can be compared.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        say("initialize(application)")
        PrivonorWave.initialize(application)
        say("setUserId(\"example-user-42\")")
        PrivonorWave.setUserId("example-user-42")
        say("setUserProfile(FEMALE, 1990)")
        PrivonorWave.setUserProfile(PrivonorUserProfile(PrivonorGender.FEMALE, 1990))
        say("setUAParameters(network=example-network, channel=example-channel, subId=sub-7)")
        // The acquisition date is a fixed epoch-millisecond value, so each run sends the same
        // parameters.
        PrivonorWave.setUAParameters(UserAcquisitionParameters("example-network", "example-channel", "sub-7", Date(1_700_000_000_000)))
        say("w(\"example-wrapper\", \"2.0\")")
        PrivonorWave.w("example-wrapper", "2.0")
        say("hasUserConsent() = ${PrivonorWave.hasUserConsent()}")
        // The listener stays registered for the activity's whole life, so it logs placement,
        // auction and bidder for impressions from any ad shown later.
        PrivonorWave.addAdImpressionDataListener { say("  impression data: ${it.placementId} auction=${it.auctionId} bidder=${it.bidderName}") }
    }

    fun openConsent() {
        say("openConsentScreen(activity, listener)")
        PrivonorWave.openConsentScreen(this, object : PrivonorCMPListener {
            override fun onPresented() = say("  onPresented()")
            override fun onFinished() {
                say("  onFinished()")
                val prefs = getSharedPreferences("${packageName}_preferences", MODE_PRIVATE) // the default preferences
                // This prints null when the consent string key is absent from the default
                // preferences.
                say("  IABTCF_TCString = ${prefs.getString("IABTCF_TCString", null)}")
                val keys = listOf("IABTCF_CmpSdkID", "IABTCF_gdprApplies", "IABTCF_PublisherCC", "IABTCF_PurposeConsents", "IABTCF_AddtlConsent")
                // prefs.all is read for each listed key, so each value prints as whatever type was
                // stored, or null when missing. The vendor consents string is cut to its last
                // three characters, and its empty default keeps the !! from failing when the key
                // is absent.
                say("  ${keys.joinToString { "$it=${prefs.all[it]}" }}, IABTCF_VendorConsents=...${prefs.getString("IABTCF_VendorConsents", "")!!.takeLast(3)}")
                say("  hasUserConsent() = ${PrivonorWave.hasUserConsent()}")
            }
        })
    }

    /** Prints every ad callback; one object serves the load, show and adapter listeners. */
    inner class Printer : PrivonorAdListener, PrivonorRewardedAdShowListener, PrivonorAdapterListener {
        override fun onComplete(placementId: String) = say("  onComplete($placementId)")
        override fun onError(exception: Exception) = say("  onError(${exception.message})")
        override fun onAdShown() = say("  onAdShown()")
        override fun onAdClosed() = say("  onAdClosed()")
        override fun onAdExpired() = say("  onAdExpired()")
        /**
         * The reward amount is nullable and prints as null when the SDK gives none.
         */
        override fun onUserRewarded(amount: Float?) = say("  onUserRewarded($amount)")
        /**
         * This is the adapter listener's overload of onComplete, with a nullable error. Null is
         * printed as a successful start; otherwise the exception's text appears.
         */
        override fun onComplete(error: Exception?) = say("  adapter onComplete(${error ?: "null: started"})")
    }

    /**
     * Each load and show call gets a new Printer. Callbacks from different requests print
     * identically and can be told apart only by their order in lines.
     */
    fun loadInterstitial(id: String) = say("loadInterstitialAd(\"$id\")").also { PrivonorWave.loadInterstitialAd(id, Printer()) }
    fun loadRewarded(id: String) = say("loadRewardedAd(\"$id\")").also { PrivonorWave.loadRewardedAd(id, Printer()) }
    fun showInterstitial(id: String) {
        // Availability is read and logged before the show call. For an id never loaded, the log
        // shows false, followed by whatever callback the show produces.
        say("isInterstitialAdAvailable(\"$id\") = ${PrivonorWave.isInterstitialAdAvailable(id)}; showInterstitialAd(\"$id\")")
        PrivonorWave.showInterstitialAd(this, id, Printer())
    }
    fun showRewarded(id: String) {
        say("isRewardedAdAvailable(\"$id\") = ${PrivonorWave.isRewardedAdAvailable(id)}; showRewardedAd(\"$id\")")
        PrivonorWave.showRewardedAd(this, id, Printer())
    }

    /**
     * One banner listener is shared by every banner id, so its lines do not say which banner they
     * belong to.
     */
    private val bannerListener = object : PrivonorBannerAdListener {
        override fun onBannerAdLoaded() = say("  onBannerAdLoaded()")
        override fun onBannerAdLoadFailed(exception: Exception) = say("  onBannerAdLoadFailed(${exception.message})")
        override fun onBannerAdShown() = say("  onBannerAdShown()")
        override fun onBannerAdDismissed() = say("  onBannerAdDismissed()")
    }

    /**
     * loadBanner is the only banner call that passes the activity and a config. Show, hide and
     * both refresh calls address the banner by id alone.
     */
    fun loadBanner(id: String, config: PrivonorBannerConfig) =
        say("loadBannerAd(\"$id\", $config)").also { PrivonorWave.loadBannerAd(this, id, config, bannerListener) }
    fun showBanner(id: String) = say("showBannerAd(\"$id\")").also { PrivonorWave.showBannerAd(id) }
    fun hideBanner(id: String) = say("hideBannerAd(\"$id\")").also { PrivonorWave.hideBannerAd(id) }
    fun startRefresh(id: String) = say("startBannerAutoRefresh(\"$id\")").also { PrivonorWave.startBannerAutoRefresh(id) }
    fun stopRefresh(id: String) = say("stopBannerAutoRefresh(\"$id\")").also { PrivonorWave.stopBannerAutoRefresh(id) }

    /**
     * Each adapter is enabled with its own info object holding fixed ids and its own Printer.
     * Completion from each adapter therefore logs separately.
     */
    fun enableAdapters() {
        say("enableMetaAdapter(meta-app)")
        PrivonorWave.enableMetaAdapter(MetaAdapterInfo("meta-app", "meta-placement"), Printer())
        say("enableMintegralAdapter(mtg-app)")
        PrivonorWave.enableMintegralAdapter(MintegralAdapterInfo("mtg-app", "mtg-key", "mtg-placement", "mtg-unit"), Printer())
        say("enablePangleAdapter(pangle-app)")
        PrivonorWave.enablePangleAdapter(PangleAdapterInfo("pangle-app", "pangle-placement"), Printer())
        say("enableVungleAdapter(vungle-app)")
        PrivonorWave.enableVungleAdapter(VungleAdapterInfo("vungle-app", "vungle-placement"), Printer())
    }

    /**
     * The exception is created and passed without being thrown, together with a tags map. Its
     * message text is what RunExample later searches the crash reports for.
     */
    fun reportSilent() {
        say("reportSilentException(IllegalStateException(\"example silent report\"), {screen=example})")
        PrivonorWave.reportSilentException(IllegalStateException("example silent report"), mapOf("screen" to "example"))
    }

    companion object {
        /** Every printed line, so the runner can wait for a callback. */
        val lines: MutableList<String> = CopyOnWriteArrayList()
        /**
         * lines is a CopyOnWriteArrayList, so another thread can iterate it while callbacks add to
         * it. say appends before printing, so a waiting reader may see a line before it appears in
         * the output.
         */
        fun say(line: String) { lines += line; println("[example] $line") }
    }
}
