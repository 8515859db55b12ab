/*
 * Merges the SDK's two load callbacks into one onLoadSuccess hook, chosen by the cache flag, and
 * gives subclasses no-op defaults for the other events.
 */
package io.privonor.wave.mediation.adapter.mintegral.rewarded

import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

import io.privonor.wave.threading.cpuExecutor

// A cached response reports success on the first load callback; otherwise success waits for the video load.
internal open class RewardedListener(private val isCache: Boolean? = null) : RewardVideoListener {

    final override fun onLoadSuccess(ids: MBridgeIds?) {
        // Fires only when isCache is true. False or null leave success to onVideoLoadSuccess.
        cpuExecutor { isCache?.takeIf { it }?.let { onLoadSuccess() } }
    }

    open fun onLoadSuccess() {}
    /**
     * Fires for isCache false or null, so for any flag exactly one of the two SDK callbacks
     * reaches onLoadSuccess.
     */
    final override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        cpuExecutor { if (isCache != null) {
            if (!isCache) onLoadSuccess()
        } else onLoadSuccess() }
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, error: String?) {}
    override fun onAdShow(ids: MBridgeIds?) {}
    override fun onVideoAdClicked(ids: MBridgeIds?) {}
    override fun onShowFail(ids: MBridgeIds?, errorMessage: String?) {}
    /**
     * Final, so subclasses cannot react to video completion or the end card.
     */
    final override fun onVideoComplete(ids: MBridgeIds?) {}
    final override fun onEndcardShow(ids: MBridgeIds?) {}
    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {}

}
