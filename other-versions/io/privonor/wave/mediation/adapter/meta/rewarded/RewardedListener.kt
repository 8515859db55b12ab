/*
 * Adapts Meta rewarded-video callbacks to the Wave mediation listeners. Load errors go to the
 * fixed load listener, and click, impression, completion and close events go to the show listener
 * attached at that moment. The impression callback, rather than a display event, produces
 * onAdShown. Subclasses supply only onAdLoaded.
 */
package io.privonor.wave.mediation.adapter.meta.rewarded

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAdListener
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.threading.cpuExecutor

/**
 * Base listener for Meta rewarded-video ads.
 *
 * Handles loading failure propagation on the worker thread and forwards show events
 * (clicked, impression logged, closed, completed) to the bound [MediationAdStateListener.VideoRewarded].
 */
abstract class RewardedListener(private val loadListener: MediationAdLoadListener.Preloading) : RewardedVideoAdListener {
    /**
     * Set by showAd and cleared by release; while it is null, every forwarding callback below does
     * nothing.
     */
    var showListener: MediationAdStateListener.VideoRewarded? = null

    /**
     * A null error falls back to the fixed message and a null errorCode.
     */
    final override fun onError(ad: Ad?, error: AdError?) = cpuExecutor {
        loadListener.onAdLoadFailed(AdapterAdLoadFailureException(error?.errorMessage ?: "Error  loading Meta Ad",
            errorCode = error?.errorCode))
    }

    final override fun onAdClicked(ad: Ad?) = cpuExecutor {
        showListener?.onAdClicked()
    }

    final override fun onLoggingImpression(ad: Ad?) = cpuExecutor {
        showListener?.onAdShown()
    }

    /**
     * Only this callback produces onUserRewarded, so closing before completion grants no reward.
     */
    final override fun onRewardedVideoCompleted() = cpuExecutor {
        showListener?.onUserRewarded()
    }

    final override fun onRewardedVideoClosed() = cpuExecutor {
        showListener?.onAdClosed()
    }
}
