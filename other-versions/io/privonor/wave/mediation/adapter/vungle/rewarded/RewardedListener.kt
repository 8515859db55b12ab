/*
 * Relays Vungle rewarded-ad callbacks to the mediation layer, re-posting each relayed event onto
 * cpuExecutor. Load failures go to the load listener given at construction. Playback events go to
 * showListener, which is null until assigned, so any event that arrives earlier is dropped.
 * Subclasses supply onAdLoaded, which is not implemented here.
 */
package io.privonor.wave.mediation.adapter.vungle.rewarded

import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleError
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.threading.cpuExecutor

internal abstract class RewardedListener(
    private val loadListener: MediationAdLoadListener.Preloading,
) : RewardedAdListener {

    /**
     * Assigned by the adapter's showAd just before play, so only events from the shown ad reach
     * this listener.
     */
    var showListener: MediationAdStateListener.VideoRewarded? = null

    /**
     * Start and leave-application events are ignored; the impression callback below is what
     * reports the ad as shown.
     */
    final override fun onAdStart(baseAd: BaseAd) {
    }

    final override fun onAdImpression(baseAd: BaseAd) {
        cpuExecutor {
            showListener?.onAdShown()
        }
    }

    final override fun onAdEnd(baseAd: BaseAd) {
        cpuExecutor {
            showListener?.onAdClosed()
        }
    }

    final override fun onAdClicked(baseAd: BaseAd) {
        cpuExecutor {
            showListener?.onAdClicked()
        }
    }

    final override fun onAdLeftApplication(baseAd: BaseAd) {
    }

    final override fun onAdRewarded(baseAd: BaseAd) {
        cpuExecutor {
            showListener?.onUserRewarded()
        }
    }

    final override fun onAdFailedToLoad(
        baseAd: BaseAd,
        adError: VungleError,
    ) {
        // The Vungle error becomes the cause of the adapter exception, and its message and code
        // are copied over so the mediation layer can report them.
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

    final override fun onAdFailedToPlay(
        baseAd: BaseAd,
        adError: VungleError,
    ) {
        cpuExecutor {
            // A play failure goes to the show listener, not the load listener, and is lost if
            // showListener is still null.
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
