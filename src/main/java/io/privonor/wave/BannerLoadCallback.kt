/*
 * Handles the Vungle load result for one cached ad response. On success for a banner placement, it
 * replaces any existing Vungle banner for that placement with a freshly built one, sized and
 * positioned from the holder's config, and hands it to bannerViewHandler. Load failures are passed
 * to the adapter's load-error handling.
 */
package io.privonor.wave

import android.widget.FrameLayout

import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.sdk.banner.PrivonorBannerPosition

internal class BannerLoadCallback(
    private val adapter: VungleAdapter,
    private val response: CacheableAdResponse
) : LoadAdCallback {

    override fun onAdLoad(id: String?) {
        adapter.apply {
            response.apply {
                // Non-banner placements skip view setup and go straight to notifySuccess.
                if (adResponse.placement.type == PlacementType.BANNER) {
                    adInstance?.run {
                        val bannerAdType = adResponse.bid_response.adm
                        val bannerViewHolder = bannerViewHandler.getEntry(response.placementId)
                        // An earlier Vungle banner in this placement is destroyed before a new one
                        // is created for it.
                        if (bannerViewHolder?.bannerView is VungleBanner) {
                            (bannerViewHolder?.bannerView as VungleBanner).destroyAd()
                        }
                        val requestedSize = bannerViewHolder?.config?.bannerSize
                        // The requested size may be null when no holder exists; resolveBannerSize
                        // decides the final size.
                        val size = adapter.resolveBannerSize(requestedSize, response)
                        val vungleSize = size.toVungleSize()
                        val config = BannerAdConfig(vungleSize)
                        // Throws if the response has no vungle block or placement_id.
                        val vunglePlacementId = adResponse.vungle?.placement_id!!
                        // If Vungle reports it cannot play, no view is attached, yet success is
                        // still reported below.
                        if (Banners.canPlayAd(vunglePlacementId, bannerAdType, vungleSize)) {
                            val vungleBanner = Banners.getBanner(
                                vunglePlacementId,
                                bannerAdType,
                                config,
                                VunglePlayAdCallback(adapter, response)
                            )?.apply {
                                // With no configured position, the banner is placed at the bottom.
                                setGravity(
                                    bannerViewHolder?.config?.bannerPosition?.toGravity()
                                        ?: PrivonorBannerPosition.BOTTOM.toGravity()
                                )
                                // Size is in dp and is converted to pixels, e.g. 320x50 dp scaled
                                // by the display density.
                                layoutParams =
                                    FrameLayout.LayoutParams(
                                        DimensionConverter.dpToPx(size.width.toFloat()),
                                        DimensionConverter.dpToPx(size.height.toFloat())
                                    )

                                // The view is attached before handleAdapterBannerView runs for the
                                // same placement.
                                bannerViewHandler.attachBannerView(response.placementId, this)
                                bannerViewHandler.handleAdapterBannerView(response.placementId)
                            }

                            // Only a null banner from getBanner is reported as a show error.
                            vungleBanner ?: AdapterException("", "Unable to create Vungle Banner", null)
                                .run { adapter.handleShowError(this, response) }
                        }
                    }
                }

            }
            // Reached for every successful load, whatever happened to the banner above.
            notifySuccess(response)
        }
    }

    override fun onError(id: String?, exception: VungleException?) {
        adapter.handleLoadError(response, exception)
    }
}
