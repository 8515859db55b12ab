/*
 * Adapts Meta interstitial SDK callbacks to the Wave mediation listeners. Load errors go to the
 * load listener fixed at construction, and display, click and dismiss events go to whichever show
 * listener is attached when they arrive. Subclasses only supply onAdLoaded, because every other
 * callback is final.
 */
package io.privonor.wave.mediation.adapter.meta.interstitial

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.MediationAdStateListener
import io.privonor.wave.threading.cpuExecutor

/**
 * Base listener for Meta interstitial ads.
 *
 * Handles loading failure propagation on the worker thread and forwards show events
 * (clicked, dismissed, displayed) to the bound [MediationAdStateListener.Interstitial].
 */
abstract class InterstitialListener(
    private val loadListener: MediationAdLoadListener.Preloading
) : InterstitialAdListener {
    /**
     * Stays null until showAd attaches a listener, and release sets it back to null; the ?. calls
     * below drop events that arrive while it is null.
     */
    var showListener: MediationAdStateListener.Interstitial? = null

    /**
     * Both arguments may be null: a null error yields the fixed fallback message and a null
     * errorCode.
     */
    final override fun onError(ad: Ad?, error: AdError?) = cpuExecutor {
        loadListener.onAdLoadFailed(AdapterAdLoadFailureException(error?.errorMessage ?: "Failed to load Meta Ad",
            errorCode = error?.errorCode))
    }

    final override fun onInterstitialDisplayed(ad: Ad?) = cpuExecutor {
        showListener?.onAdShown()
    }

    final override fun onAdClicked(ad: Ad?) = cpuExecutor {
        showListener?.onAdClicked()
    }

    final override fun onInterstitialDismissed(ad: Ad?) = cpuExecutor {
        showListener?.onAdClosed()
    }

    /**
     * Impressions are not forwarded; onAdShown comes from onInterstitialDisplayed instead.
     */
    final override fun onLoggingImpression(ad: Ad?) {
    }
}
