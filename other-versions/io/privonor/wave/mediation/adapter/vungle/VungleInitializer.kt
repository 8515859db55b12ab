/*
 * Starts the Vungle SDK for the mediation layer and, once it reports success, hands back a
 * registry of Vungle interstitial, rewarded and banner adapters. The app id is checked first, then
 * the integration name and privacy flags are applied, and only then is VungleAds.init called. Both
 * SDK callbacks move onto cpuExecutor before the mediation listener is told the outcome.
 * updatePrivacySettings runs once before init and is then registered as the privacy listener, so
 * later preference changes reach the SDK the same way.
 */
package io.privonor.wave.mediation.adapter.vungle

import android.content.Context
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings
import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.adapter.AdapterBidInfoProvider
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreference
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreferenceListener
import io.privonor.wave.mediation.adapter.BidInfo
import io.privonor.wave.mediation.adapter.init.AdapterInitializationConfig
import io.privonor.wave.mediation.adapter.init.AdapterInitializationException
import io.privonor.wave.mediation.adapter.init.AdapterInitializationListener
import io.privonor.wave.mediation.adapter.init.AdapterInitializer
import io.privonor.wave.mediation.adapter.init.AdapterRegistry
import io.privonor.wave.mediation.adapter.vungle.banner.VungleBannerAdapter
import io.privonor.wave.mediation.adapter.vungle.interstitial.VungleInterstitialAdapter
import io.privonor.wave.mediation.adapter.vungle.rewarded.VungleRewardedAdapter
import io.privonor.wave.threading.cpuExecutor

internal class VungleInitializer : AdapterInitializer() {
    companion object {
        /**
         * Version string reported with the vunglehbs wrapper name through setIntegrationName.
         */
        private const val VUNGLE_FRAMEWORK_PLUGIN = "22.0.0"
    }

    /**
     * Pushes only the preferences that are set; a null coppa or doNotSell leaves that Vungle
     * setting as it was.
     */
    fun updatePrivacySettings(privacyPreference: AdapterPrivacyPreference) {
        privacyPreference.coppa?.let {
            VunglePrivacySettings.setCOPPAStatus(it)
        }

        privacyPreference.doNotSell?.let {
            // Vungle takes a consent flag, so the value is inverted: doNotSell = true sends false,
            // and doNotSell = false sends true.
            VunglePrivacySettings.setCCPAStatus(!it)
        }
    }

    override fun initialize(
        context: Context,
        config: AdapterInitializationConfig,
        listener: AdapterInitializationListener
    ) {
        val vungleAppId = config.appId
        // A missing app id fails at once with InvalidConfig, before any Vungle call is made.
        if (vungleAppId == null) {
            listener.onFailure(AdapterInitializationException.InvalidConfig("AppId is missing"))
            return
        }

        VungleAds.setIntegrationName(
            VungleAds.WrapperFramework.vunglehbs, VUNGLE_FRAMEWORK_PLUGIN
        )

        // Privacy flags go in before init so they are already set when the SDK starts.
        updatePrivacySettings(config.privacyPreference)

        VungleAds.init(context, vungleAppId, object : InitializationListener {
            override fun onSuccess() {
                cpuExecutor {
                    listener.onSuccess(
                        AdapterRegistry(
                            AdapterManifest.VUNGLE,
                            privacyPreferenceListener = AdapterPrivacyPreferenceListener(::updatePrivacySettings),
                            bidInfoProvider = AdapterBidInfoProvider { _, callback ->
                                callback.onAvailable(BidInfo(VungleAds.getBiddingToken(context)))
                            }
                        )
                            .register(AdType.INTERSTITIAL, VungleInterstitialAdapter(context))
                            .register(AdType.VIDEO_REWARDED, VungleRewardedAdapter(context))
                            .register(AdType.BANNER, VungleBannerAdapter())
                    )
                }
            }

            override fun onError(vungleError: VungleError) {
                cpuExecutor {
                    // Carries the Vungle message, the error itself as the cause, and its numeric
                    // code.
                    listener.onFailure(
                        AdapterInitializationException(
                            vungleError.errorMessage,
                            vungleError,
                            vungleError.code
                        )
                    )
                }
            }
        })
    }
}
