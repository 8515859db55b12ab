/*
 * Loads Mintegral banner views from a bid payload, keeps the loaded views keyed by the mediation
 * id, and passes Mintegral callbacks to the mediation listener on the cpu executor. Each view is
 * built and loaded on the UI executor. A view enters the map only after its load succeeds, so
 * isAdAvailable turns true only after success. destroy takes the view out of the map and releases
 * it on the UI executor.
 */
package io.privonor.wave.mediation.adapter.mintegral.banner

import android.app.Activity
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import io.privonor.wave.mediation.AdapterAdLoadFailureException
import io.privonor.wave.mediation.MediationAdLoadConfiguration
import io.privonor.wave.mediation.MediationAdLoadListener
import io.privonor.wave.mediation.adapter.BannerAdapter
import io.privonor.wave.mediation.adapter.mintegral.Constants
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

class MintegralBannerAdapter : BannerAdapter() {

    /**
     * Holds only views that loaded. Entries are written from the cpu executor on success and
     * removed in destroy.
     */
    private val ads: MutableMap<String, MBBannerView> = mutableMapOf()

    /**
     * Size type 5 keeps the banner's own dimensions, so a 320 by 50 banner becomes BannerSize(5,
     * 320, 50).
     */
    private fun PrivonorBannerSize.toMintegralSize(): BannerSize {
        // 5: size type with custom width and height
        return BannerSize(5, width, height)
    }

    override fun destroy(id: String) {
        // An unknown or already destroyed id returns null here, so nothing is released.
        ads.remove(id)?.let {
            uiExecutor {
                it.release()
            }
        }
    }

    override fun isAdAvailable(id: String): Boolean {
        return ads.contains(id)
    }

    /**
     * The unit id comes from the extras key "extra-unit-Id". If it is missing, the failure is
     * reported synchronously. If the value is not a String, the cast throws.
     */
    override fun loadAd(id: String, config: MediationAdLoadConfiguration.Banner, activity: Activity, listener: MediationAdLoadListener.Banner) {
        (config.extras["extra-unit-Id"] as String?)
            ?.let { unitId ->
                val size = config.bannerSize.toMintegralSize()

                uiExecutor {
                    val adView = MBBannerView(activity)
                    // Both the network placement id and the unit id from extras go into init.
                    adView.init(size, config.adNetworkPlacementId, unitId)
                    adView.setAllowShowCloseBtn(false)
                    adView.setRefreshTime(0)
                    // The listener is attached before loadFromBid, so no load callback can arrive
                    // before it is set.
                    adView.setBannerAdListener(object : BannerAdListener {
                        override fun onLoadSuccessed(ids: MBridgeIds?) {
                            cpuExecutor {
                                // The view is stored before onAdLoaded so that isAdAvailable
                                // already returns true when the listener reacts.
                                ads[id] = adView
                                listener.onAdLoaded(adView)
                            }
                        }

                        override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                            // A failed view is never stored. A null message becomes an empty
                            // string.
                            cpuExecutor {
                                listener.onAdLoadFailed(AdapterAdLoadFailureException(message
                                    ?: ""))
                            }
                        }

                        override fun onLogImpression(ids: MBridgeIds?) {
                            // The SDK's impression log is reported as the ad being shown.
                            cpuExecutor {
                                listener.onAdShown()
                            }
                        }

                        override fun onClick(ids: MBridgeIds?) {
                            cpuExecutor {
                                listener.onAdClicked()
                            }
                        }

                        // Leave-app, full-screen and close-banner events are not passed on to the
                        // listener.
                        override fun onLeaveApp(ids: MBridgeIds?) {
                            // no-op
                        }

                        override fun showFullScreen(ids: MBridgeIds?) {
                            // no-op
                        }

                        override fun closeFullScreen(ids: MBridgeIds?) {
                            // no-op
                        }

                        override fun onCloseBanner(ids: MBridgeIds?) {
                            // no-op
                        }

                    })
                    // The ad is loaded from the bid response payload, and the result arrives
                    // through the listener above.
                    adView.loadFromBid(config.bidResponsePayload)
                }
            } ?: listener.onAdLoadFailed(AdapterAdLoadFailureException(Constants.NO_UNIT_ID_LOAD_ERROR_MESSAGE))
    }
}
