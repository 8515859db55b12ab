/*
 * Loads Vungle banner ads and reports each one to the mediation listener under a caller-chosen id.
 * loadAd builds a BannerAd for the placement and mapped size, attaches a listener and starts the
 * load with the bid payload. SDK callbacks are forwarded on cpuExecutor, and the banner view is
 * read on uiExecutor first. Successfully loaded ads are kept in adMap, which both isAdAvailable
 * and destroy read, so an id counts as available only after a load that produced a view and before
 * destroy.
 */
package io.privonor.wave.mediation.adapter.vungle.banner

import android.app.Activity
import com.vungle.ads.BannerAd
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BannerAdSize
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.AdapterAdShowFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.adapter.BannerAdapter
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

internal class VungleBannerAdapter : BannerAdapter() {

    /**
     * Id to loaded banner; an entry is written only when the SDK returned a non-null bannerView.
     */
    private val adMap = mutableMapOf<String, BannerAd>()

    /**
     * True only between a successful load and destroy for that id; an id whose load failed is
     * never in the map.
     */
    override fun isAdAvailable(id: String): Boolean {
        return adMap.containsKey(id)
    }

    override fun loadAd(
        id: String,
        config: MediationAdLoadConfiguration.Banner,
        activity: Activity,
        listener: MediationAdLoadListener.Banner
    ) {
        // A new BannerAd is created for every call, even when the id is already in use.
        val bannerAd = BannerAd(
            activity, config.adNetworkPlacementId, config.bannerSize.toBannerAdSize()
        )

        bannerAd.setAdListener(object : BannerAdListener {

            override fun onAdLoaded(baseAd: BaseAd) {
                // The view is read on the UI thread, and the listener is then called back on the
                // CPU executor.
                uiExecutor {
                    val bannerView = bannerAd.bannerView
                    cpuExecutor {
                        // A load can succeed while bannerView is still null; that case is reported
                        // as a load failure and the ad is not stored.
                        if (bannerView != null) {
                            adMap[id] = bannerAd
                            listener.onAdLoaded(bannerView)
                        } else {
                            listener.onAdLoadFailed(
                                AdapterAdLoadFailureException(
                                    "Unable to create Vungle Banner"
                                )
                            )
                        }
                    }
                }
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                cpuExecutor {
                    listener.onAdLoadFailed(
                        AdapterAdLoadFailureException(
                            adError.errorMessage,
                            adError,
                            adError.code
                        )
                    )
                }
            }

            // A play failure goes to onAdLoadFailed, with an AdapterAdShowFailureException as its
            // cause.
            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                cpuExecutor {
                    listener.onAdLoadFailed(
                        AdapterAdLoadFailureException(
                            "Failed to show Vungle banner Ad", AdapterAdShowFailureException(
                                "Vungle Banner Ad failed to play"
                            )
                        )
                    )
                }
            }

            override fun onAdImpression(baseAd: BaseAd) {
                cpuExecutor {
                    listener.onAdShown()
                }
            }

            override fun onAdClicked(baseAd: BaseAd) {
                cpuExecutor {
                    listener.onAdClicked()
                }
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                // NO-OP
            }

            override fun onAdStart(baseAd: BaseAd) {
                // NO-OP
            }

            override fun onAdEnd(baseAd: BaseAd) {
                // NO-OP
            }
        })

        // The payload from the mediation config is handed to load unchanged.
        bannerAd.load(config.bidResponsePayload)
    }

    override fun destroy(id: String) {
        // Unknown or already-destroyed ids do nothing. The listener is detached first, so the ad's
        // callbacks can no longer reach the mediation listener once it is dropped.
        adMap.remove(id)?.let { ad ->
            ad.setAdListener(null)
            uiExecutor { ad.finishAd() }
        }
    }

    /**
     * The when has no else branch, so every PrivonorBannerSize case must be mapped here; for
     * example, MREC maps to VUNGLE_MREC.
     */
    private fun PrivonorBannerSize.toBannerAdSize() =
        when (this) {
            PrivonorBannerSize.MOBILE_LEADERBOARD -> BannerAdSize.BANNER
            PrivonorBannerSize.LEADERBOARD -> BannerAdSize.BANNER_LEADERBOARD
            PrivonorBannerSize.MREC -> BannerAdSize.VUNGLE_MREC
        }
}
