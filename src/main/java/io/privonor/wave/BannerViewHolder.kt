/*
 * Mutable per-placement banner record: container, current view, visibility, request id, config,
 * pause time, timer and refresh interval. The host activity is held weakly so this record does not
 * keep it alive. Defaults are GONE visibility, refresh not stopped, lastPaused 0 and interval 60.
 */
package io.privonor.wave

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import io.privonor.wave.sdk.PrivonorBannerConfig
import java.lang.ref.WeakReference

internal data class BannerViewHolder(
    val placementId: String,
    var bannerContainer: FrameLayout,
    var bannerHostActivity: WeakReference<Activity?> = WeakReference(null),
    var bannerView: View? = null,
    var bannerVisibilityState: Int = View.GONE,
    var bannerRequestId: String? = null,
    var config: PrivonorBannerConfig = PrivonorBannerConfig(),
    var refreshStoppedByPub: Boolean = false,
    var lastPaused: Long = 0,
    var refreshTimer: PlacementTimer? = null,
    var refreshInterval: Long = 60
)
