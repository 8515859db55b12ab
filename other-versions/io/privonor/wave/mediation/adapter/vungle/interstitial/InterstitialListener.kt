/*
 * Turns Vungle interstitial callbacks into mediation listener calls, running each one through
 * cpuExecutor. Load failures go to the load listener given at construction. Close, impression,
 * click and play-failure events go to showListener, which is null until set. The class is abstract
 * and leaves the load-success callback to its subclass.
 */
package io.privonor.wave.mediation.adapter.vungle.interstitial

import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError

import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.threading.cpuExecutor

internal abstract class InterstitialListener(
    private val loadListener: MediationAdLoadListener.Preloading
) : InterstitialAdListener {

    /**
     * The adapter assigns this when showing; while it is null, close, impression, click and
     * play-failure events are dropped.
     */
    var showListener: MediationAdStateListener.Interstitial? = null

    override fun onAdEnd(baseAd: BaseAd) {
        cpuExecutor {
            showListener?.onAdClosed()
        }
    }

    override fun onAdStart(baseAd: BaseAd) {
    }

    /**
     * The mediation layer is told the ad was shown on impression, not on start.
     */
    override fun onAdImpression(baseAd: BaseAd) {
        cpuExecutor {
            showListener?.onAdShown()
        }
    }

    override fun onAdClicked(baseAd: BaseAd) {
        cpuExecutor {
            showListener?.onAdClicked()
        }
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
    }

    /**
     * The failure exception carries Vungle's error message, the error object itself and its
     * numeric code.
     */
    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        cpuExecutor {
            loadListener.onAdLoadFailed(
                AdapterAdLoadFailureException(
                    adError.errorMessage,
                    adError,
                    adError.code
                )
            )
        }
    }

    /**
     * Reported only to showListener, so a play failure before a listener is attached reaches no
     * one.
     */
    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        cpuExecutor {
            showListener?.onAdShowFailed(
                AdapterAdShowFailureException(
                    adError.errorMessage,
                    adError,
                    adError.code
                )
            )
        }
    }
}
