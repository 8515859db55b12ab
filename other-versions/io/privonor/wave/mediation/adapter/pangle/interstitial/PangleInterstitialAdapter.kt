/*
 * Bridges Pangle interstitial ads into the mediation layer. loadAd requests an ad for the network
 * placement and bid payload, and on success keeps it in a map under the caller's id. isAdAvailable
 * and showAd read that map, and release drops the entry, so showAd needs an earlier successful
 * load for the same id. Pangle callbacks reach the listeners through cpuExecutor, while the show
 * call runs through uiExecutor.
 */
package io.privonor.wave.mediation.adapter.pangle.interstitial

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.mediation.adapter.InterstitialAdapter
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

internal class PangleInterstitialAdapter : InterstitialAdapter() {

    /**
     * Holds one ad per id; a second successful load for the same id replaces the earlier ad.
     */
    private val adMap = mutableMapOf<String, PAGInterstitialAd>()

    override fun isAdAvailable(id: String): Boolean {
        return adMap.containsKey(id)
    }

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.Interstitial,
        activity: Activity?,
        listener: MediationAdLoadListener.Preloading
    ) {
        val request = PAGInterstitialRequest()
        // The mediation bid response is handed to Pangle as the request's ad string.
        request.setAdString(config.bidResponsePayload)

        PAGInterstitialAd.loadAd(
            config.adNetworkPlacementId,
            request,
            object : PAGInterstitialAdLoadListener {
                override fun onAdLoaded(ad: PAGInterstitialAd) {
                    cpuExecutor {
                        // The ad is stored before success is reported, so isAdAvailable already
                        // returns true when the listener hears of it.
                        adMap[id] = ad
                        listener.onAdLoaded()
                    }
                }

                override fun onError(code: Int, message: String?) {
                    cpuExecutor {
                        // A null message becomes an empty string, and Pangle's code is kept as
                        // errorCode.
                        listener.onAdLoadFailed(
                            AdapterAdLoadFailureException(message.orEmpty(), errorCode = code)
                        )
                    }
                }

            }
        )
    }

    override fun release(id: String) {
        // Only forgets the map entry; an unknown id does nothing.
        adMap.remove(id)
    }

    override fun showAd(
        id: String,
        activity: Activity,
        listener: MediationAdStateListener.Interstitial
    ) {
        val ad = adMap[id]
        if (ad != null) {
            // Attached before show is scheduled, so this show's callbacks reach this listener.
            ad.setAdInteractionListener(object : PAGInterstitialAdInteractionListener {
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

                override fun onAdDismissed() {
                    cpuExecutor {
                        listener.onAdClosed()
                    }
                }

            })
            uiExecutor {
                ad.show(activity)
            }
        } else {
            // With no stored ad, the failure is reported at once on the caller's thread, not
            // through an executor.
            listener.onAdShowFailed(
                AdapterAdShowFailureException.AdNotAvailable("Pangle hasn't loaded an ad yet")
            )
        }
    }

}
