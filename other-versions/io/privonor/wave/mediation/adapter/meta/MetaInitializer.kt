/*
 * Starts the Meta Audience Network SDK for the mediation layer and reports the outcome to the
 * given listener. The COPPA flag from the privacy preference is applied first; then SDK
 * initialization runs, and its result callback is handed to cpuExecutor before the listener is
 * told. On success the listener receives a registry that holds a privacy listener, which reapplies
 * the same setting, and a bid-info provider backed by the SDK's bidder token.
 */
package io.privonor.wave.mediation.adapter.meta

import android.content.Context
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider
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
import io.privonor.wave.mediation.adapter.meta.banner.MetaBannerAdapter
import io.privonor.wave.mediation.adapter.meta.interstitial.MetaInterstitialAdapter
import io.privonor.wave.mediation.adapter.meta.rewarded.MetaRewardedAdapter
import io.privonor.wave.threading.cpuExecutor

class MetaInitializer : AdapterInitializer() {
  /**
   * Only a non-null coppa value is applied; null leaves the mixed-audience setting as it was.
   */
  internal fun updatePrivacySettings(privacyPreference: AdapterPrivacyPreference) {
    privacyPreference.coppa?.let {
      AdSettings.setMixedAudience(it)
    }
  }

  override fun initialize(
    context: Context,
    config: AdapterInitializationConfig,
    listener: AdapterInitializationListener
  ) {
    // Called before buildInitSettings so the setting is already in place when initialization
    // begins.
    updatePrivacySettings(config.privacyPreference)
    AudienceNetworkAds.buildInitSettings(context).withInitListener { initResult ->
      cpuExecutor {
        if (initResult.isSuccess) {
          // Interstitial and rewarded adapters get the context here; the banner adapter takes none
          // because it receives an Activity at load time.
          listener.onSuccess(
            AdapterRegistry(
              AdapterManifest.META,
              AdapterPrivacyPreferenceListener(::updatePrivacySettings),
              AdapterBidInfoProvider { _, listener ->
                listener.onAvailable(BidInfo(BidderTokenProvider.getBidderToken(context)))
              })
              .register(AdType.INTERSTITIAL, MetaInterstitialAdapter(context))
              .register(AdType.VIDEO_REWARDED, MetaRewardedAdapter(context))
              .register(AdType.BANNER, MetaBannerAdapter())
          )
        } else {
          // The SDK's result message becomes the exception message.
          listener.onFailure(
            AdapterInitializationException(initResult.message)
          )
        }
      }
    }.initialize()
  }
}
