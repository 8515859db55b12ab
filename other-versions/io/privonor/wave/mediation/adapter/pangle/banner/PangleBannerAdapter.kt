/*
 * Loads Pangle banner ads and keeps each loaded ad in adMap under the caller's id; isAdAvailable
 * checks that map and destroy removes entries from it. loadAd converts the banner size and
 * attaches the bid payload. When an ad loads, it stores the ad, forwards the ad's show and click
 * events to the same listener, and then passes the banner view up. Load errors become
 * AdapterAdLoadFailureException. SDK callbacks move onto cpuExecutor, while the ad's own destroy
 * runs on uiExecutor.
 */
package io.privonor.wave.mediation.adapter.pangle.banner

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.adapter.BannerAdapter
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

class PangleBannerAdapter : BannerAdapter() {

    /**
     * Keyed by the id given to loadAd. A second load with the same id replaces the entry and does
     * not destroy the older ad.
     */
    val adMap: MutableMap<String, PAGBannerAd> = mutableMapOf()

    private fun listenToBannerInteraction(
        pagBannerAd: PAGBannerAd,
        listener: MediationAdLoadListener.Banner
    ) {
        pagBannerAd.setAdInteractionListener(object : PAGBannerAdInteractionListener {
            // The dismissal is received but nothing is forwarded to the listener.
            override fun onAdDismissed() {
                cpuExecutor {
                    // stubbed
                }
            }

            override fun onAdShowed() {
                cpuExecutor {
                    listener.onAdShown()
                }
            }

            override fun onAdClicked() {
                cpuExecutor {
                    listener.onAdClicked()
                }
            }

        })
    }

    /**
     * This exhaustive when stops compiling if an PrivonorBannerSize has no Pangle size. For example,
     * MREC maps to 300x250.
     */
    private fun PrivonorBannerSize.toPangleBannerSize() =
        when (this) {
            PrivonorBannerSize.MOBILE_LEADERBOARD -> PAGBannerSize.BANNER_W_320_H_50

            // MREC is the medium rectangle, so it goes to Pangle's 300x250 size.
            PrivonorBannerSize.MREC -> PAGBannerSize.BANNER_W_300_H_250

            PrivonorBannerSize.LEADERBOARD -> PAGBannerSize.BANNER_W_728_H_90
        }

    override fun destroy(id: String) {
        // The entry is removed before the destroy is queued, so isAdAvailable turns false at once.
        // An unknown id does nothing.
        adMap.remove(id)?.let { ad ->
            uiExecutor { ad.destroy() }
        }
    }

    override fun isAdAvailable(id: String): Boolean = adMap.containsKey(id)

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.Banner,
        activity: Activity,
        listener: MediationAdLoadListener.Banner
    ) {
        val request =
            PAGBannerRequest(config.bannerSize.toPangleBannerSize())
                .apply {
                    // Sets the bid response payload from the load configuration as the request's
                    // adString.
                    adString = config.bidResponsePayload
                }
        PAGBannerAd.loadAd(
            config.adNetworkPlacementId,
            request,
            object : PAGBannerAdLoadListener {
                override fun onError(code: Int, message: String?) {
                    cpuExecutor {
                        listener.onAdLoadFailed(
                            AdapterAdLoadFailureException(
                                message.orEmpty(),
                                errorCode = code
                            )
                        )
                    }
                }

                override fun onAdLoaded(ad: PAGBannerAd) {
                    cpuExecutor {
                        // Stored before the listener is told, so isAdAvailable is already true
                        // when onAdLoaded runs.
                        adMap[id] = ad
                        listenToBannerInteraction(ad, listener)
                        listener.onAdLoaded(ad.bannerView)
                    }
                }

            }
        )
    }
}
