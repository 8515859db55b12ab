/*
 * Loads, tracks and destroys Meta banner views for the mediation layer. loadAd builds an AdView
 * for the placement and mapped size, loads it with the bid payload, and forwards SDK callbacks to
 * the mediation listener through cpuExecutor. A view enters adMap only after a successful load, so
 * isAdAvailable is true only then. A failed view is destroyed at once and never stored, and
 * destroy removes the entry and destroys its view on uiExecutor.
 */
package io.privonor.wave.mediation.adapter.meta.banner

import android.app.Activity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.adapter.BannerAdapter
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

class MetaBannerAdapter : BannerAdapter() {
  /**
   * Keyed by mediation ad id; a later successful load under the same id replaces the earlier
   * entry.
   */
  private val adMap = mutableMapOf<String, AdView>()

  override fun isAdAvailable(id: String): Boolean {
    return adMap.containsKey(id)
  }

  override fun loadAd(
    id: String,
    adLoadConfig: MediationAdLoadConfiguration.Banner,
    activity: Activity,
    listener: MediationAdLoadListener.Banner
  ) {
    val adView = AdView(
      activity,
      adLoadConfig.adNetworkPlacementId,
      adLoadConfig.bannerSize.toAdSize()
    )

    adView.loadAd(
      adView.buildLoadAdConfig()
        .withBid(adLoadConfig.bidResponsePayload)
        .withAdListener(object : AdListener {
          override fun onError(
            ad: Ad?,
            error: AdError?
          ) {
            // Destroying the view and reporting the failure go to different executors, so neither
            // is ordered before the other.
            uiExecutor {
              adView.destroy()
            }
            cpuExecutor {
              listener.onAdLoadFailed(
                AdapterAdLoadFailureException(
                  error?.errorMessage ?: "Meta Banner ad failed to load",
                  errorCode = error?.errorCode
                )
              )
            }
          }

          override fun onAdLoaded(ad: Ad?) {
            cpuExecutor {
              // Stored before notifying, so isAdAvailable(id) is already true when the listener
              // reacts.
              adMap[id] = adView
              listener.onAdLoaded(adView)
            }
          }

          override fun onAdClicked(ad: Ad?) {
            cpuExecutor {
              listener.onAdClicked()
            }
          }

          // The SDK's impression log is what the mediation layer counts as the ad being shown.
          override fun onLoggingImpression(ad: Ad?) {
            cpuExecutor {
              listener.onAdShown()
            }
          }
        })
        .build()
    )
  }

  override fun destroy(id: String) {
    // An unknown id leaves the map unchanged and destroys nothing.
    adMap.remove(id)?.also { ad ->
      uiExecutor {
        ad.destroy()
      }
    }
  }

  private fun PrivonorBannerSize.toAdSize(): AdSize {
    // Exhaustive when: a new PrivonorBannerSize will not compile until it is mapped here (heights
    // 250, 50 and 90).
    return when (this) {
      PrivonorBannerSize.MREC -> AdSize.RECTANGLE_HEIGHT_250
      PrivonorBannerSize.MOBILE_LEADERBOARD -> AdSize.BANNER_HEIGHT_50
      PrivonorBannerSize.LEADERBOARD -> AdSize.BANNER_HEIGHT_90
    }
  }
}
