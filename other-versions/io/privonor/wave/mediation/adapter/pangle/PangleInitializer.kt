/*
 * Initializes the Pangle SDK for the mediation layer and hands back the adapters it serves. It
 * applies the privacy flags, checks for an app id, and starts PAGSdk with a config built from that
 * id and the same flags. On success it gives the listener a registry that maps interstitial,
 * rewarded and banner ad types to their Pangle adapters. The registry also keeps
 * updatePrivacySettings so later privacy changes reach the global PAGConfig, and its bid info
 * provider returns Pangle's bidding token. SDK callbacks are moved onto cpuExecutor before they
 * reach the listener.
 */
package io.privonor.wave.mediation.adapter.pangle

import android.content.Context
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.adapter.AdapterBidInfoProvider
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreference
import io.privonor.wave.mediation.adapter.BidInfo
import io.privonor.wave.mediation.adapter.init.AdapterInitializationConfig
import io.privonor.wave.mediation.adapter.init.AdapterInitializationException
import io.privonor.wave.mediation.adapter.init.AdapterInitializationListener
import io.privonor.wave.mediation.adapter.init.AdapterInitializer
import io.privonor.wave.mediation.adapter.init.AdapterRegistry
import io.privonor.wave.mediation.adapter.pangle.banner.PangleBannerAdapter
import io.privonor.wave.mediation.adapter.pangle.interstitial.PangleInterstitialAdapter
import io.privonor.wave.mediation.adapter.pangle.rewarded.PangleRewardedAdapter
import io.privonor.wave.threading.cpuExecutor

/**
 * Maps a flag to the 1/0 integer the Pangle privacy setters take; for example, coppa = true
 * becomes setChildDirected(1).
 */
private val Boolean.int
    get() = if (this) 1 else 0

/**
 * The AdapterInitializer for the Pangle network
 */
class PangleInitializer : AdapterInitializer() {

    /**
     * Writes the flags to the global PAGConfig. A null flag is skipped, so the SDK keeps whatever
     * value it already had.
     */
    private fun updatePrivacySettings(privacyPreference: AdapterPrivacyPreference) {
        privacyPreference.coppa?.let { coppa ->
            PAGConfig.setChildDirected(coppa.int)
        }
        privacyPreference.doNotSell?.let { doNotSell ->
            PAGConfig.setDoNotSell(doNotSell.int)
        }
    }

    override fun initialize(
        context: Context,
        config: AdapterInitializationConfig,
        listener: AdapterInitializationListener
    ) {
        // Runs before the app id check, so the flags reach PAGConfig even when init then fails for
        // a missing id.
        updatePrivacySettings(config.privacyPreference)
        val appId = config.appId
        if (appId != null) {
            val builder = PAGConfig.Builder()
                .appId(appId)
                .supportMultiProcess(false)
            // The same flags are set on the builder too, so the config passed to init carries them
            // as well.
            config.privacyPreference.coppa?.let { coppa ->
                builder.setChildDirected(coppa.int)
            }
            config.privacyPreference.doNotSell?.let { doNotSell ->
                builder.setDoNotSell(doNotSell.int)
            }
            PAGSdk.init(
                context,
                builder.build(),
                object : PAGSdk.PAGInitCallback {
                    // The SDK picks the thread for this callback. A null message becomes an empty
                    // string, and Pangle's code is kept as errorCode.
                    override fun fail(code: Int, message: String?) {
                        cpuExecutor {
                            listener.onFailure(
                                AdapterInitializationException(
                                    message.orEmpty(),
                                    errorCode = code
                                )
                            )
                        }
                    }

                    override fun success() {
                        cpuExecutor {
                            listener.onSuccess(
                                AdapterRegistry(
                                    manifest = AdapterManifest.PANGLE,
                                    updatePrivacySettings = ::updatePrivacySettings,
                                    bidInfoProvider = AdapterBidInfoProvider { _, bidInfoListener ->
                                        bidInfoListener.onAvailable(
                                            BidInfo(
                                                bidInfoPayload = PAGSdk.getBiddingToken()
                                            )
                                        )
                                    }
                                )
                                    .register(AdType.INTERSTITIAL, PangleInterstitialAdapter())
                                    .register(AdType.VIDEO_REWARDED, PangleRewardedAdapter())
                                    .register(AdType.BANNER, PangleBannerAdapter())
                            )
                        }
                    }
                }
            )
        } else {
            // Reported on the caller's thread right away, unlike the SDK results, which come back
            // through cpuExecutor.
            listener.onFailure(AdapterInitializationException.InvalidConfig("AppId is missing"))
        }
    }
}
