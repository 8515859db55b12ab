/*
 * Checks BaseAdAdapter.resolveBannerSize and PrivonorBannerPosition.toGravity, using a minimal
 * adapter and a helper that builds a cached banner response with a given bid width and height.
 */
package io.privonor.wave

import android.view.Gravity
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.bidding.v1.BidderInfo
import io.privonor.wave.api.shared.placement.v1.Placement
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.BidResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import io.privonor.wave.sdk.banner.PrivonorBannerSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The size and position rules a banner is laid out by. */
class BannerSizeTest {

    /**
     * An anonymous subclass whose overrides just return true, only so resolveBannerSize can be
     * called.
     */
    private val adapter = object : BaseAdAdapter<AdapterInfo>() {
        override fun isAvailable() = true
        override fun accept(response: CacheableAdResponse) = true
    }

    /**
     * Only w and h vary; every other field of the response is fixed.
     */
    private fun bid(w: Int?, h: Int?) = CacheableAdResponse(
        "p", "r", RequestAdResponse(
            BidResponse(id = "a", adm = "", w = w, h = h, bidder = BidderInfo("privonor", AdvancedBidding.PRIVONOR)),
            "r", Placement(id = "p", type = PlacementType.BANNER),
        ), 0L,
    )

    @Test
    fun sizeComesFromTheConfigElseTheBidElseBanner() {
        // A config size wins even when the bid's 728×90 names another size.
        assertEquals(PrivonorBannerSize.SHORT, adapter.resolveBannerSize(PrivonorBannerSize.SHORT, bid(728, 90)))
        assertEquals(PrivonorBannerSize.LEADERBOARD, adapter.resolveBannerSize(null, bid(728, 90)))
        // Width and height are matched together: 320 with 90 gives LARGE, while a pair with no
        // entry or a missing height falls back to BANNER.
        assertEquals(PrivonorBannerSize.LARGE, adapter.resolveBannerSize(null, bid(320, 90)))
        assertEquals(PrivonorBannerSize.BANNER, adapter.resolveBannerSize(null, bid(123, 45))) // no such entry
        assertEquals(PrivonorBannerSize.BANNER, adapter.resolveBannerSize(null, bid(300, null)))

        // A zero height is rejected.
        assertThrows(IllegalArgumentException::class.java) { PrivonorBannerSize.setCustomSize(320, 0) }
    }

    @Test
    fun positionMapsToAHorizontallyCentredGravity() {
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, PrivonorBannerPosition.TOP.toGravity())
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, PrivonorBannerPosition.BOTTOM.toGravity())
    }
}
