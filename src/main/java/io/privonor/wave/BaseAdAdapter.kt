/*
 * Base for ad adapters. It keeps the adapter's load, availability, activity and showing state in
 * atomic flags, and routes ad responses and show requests to per-format hooks by placement type. A
 * caller registers a callback per placement with registerCallback, which also passes the response
 * to the matching handle hook. A subclass later reports the outcome through notifySuccess or
 * notifyFailure, which look the callback up by the response's placement id. Availability is set
 * once at construction from isAvailable, and isReady needs it together with the loaded flag.
 * completeWaiting polls the waiting queue until it is empty, so each queued listener is called
 * once and then removed.
 */
package io.privonor.wave

import android.content.Context

import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorAdapterListener
import io.privonor.wave.sdk.banner.PrivonorBannerSize

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class BaseAdAdapter<T : AdapterInfo> : CachedAdFilter {
    /** Reports whether this adapter is available; read once on construction. */
    abstract fun isAvailable(): Boolean

    /** The cached ad instance, if any. */
    var adInstance: T? = null

    val loaded: AtomicBoolean by lazy { AtomicBoolean(false) }
    val active: AtomicBoolean by lazy { AtomicBoolean(false) }
    val available: AtomicBoolean by lazy { AtomicBoolean(false) }
    val showing: AtomicBoolean by lazy { AtomicBoolean(false) }
    /** Listeners of start calls made while an init is in flight; that init's result reaches them too. */
    val waitingListeners: ConcurrentLinkedQueue<PrivonorAdapterListener> by lazy { ConcurrentLinkedQueue() }
    /**
     * Keyed by placement id, so a placement has one callback and a later registration for the same
     * id replaces the earlier one. This class never removes entries, so repeated notifications for
     * a placement reach the same callback.
     */
    val callbacks: ConcurrentHashMap<String, (PlacementType, PrivonorResults<CacheableAdResponse>) -> Unit> by lazy {
        ConcurrentHashMap<
                String,
                (PlacementType, PrivonorResults<CacheableAdResponse>) -> Unit
                >()
    }

    init {
        initAvailability()
    }

    /**
     * Both flags must hold, so an unavailable adapter is never ready even after a load.
     */
    open fun isReady(): Boolean = available.get() && loaded.get()

    /** Passes an init's result (null: success) to the listeners that waited for it. */
    fun completeWaiting(error: Exception? = null) =
        generateSequence { waitingListeners.poll() }.forEach { it.onComplete(error) }

    /**
     * Expects a non-null AdapterException: a null argument fails at the !! and any other exception
     * type fails at the cast. A missing code or message becomes an empty string.
     */
    open fun buildErrorParams(exception: Exception?): Map<String, String> {
        val exceptionTyped = exception as AdapterException?
        return mapOf(
            "error.code" to (exceptionTyped!!.errorCode ?: ""),
            "error.message" to
                    (exceptionTyped.message ?: "")
        )
    }

    /** Clears the loaded flag when the cached ad instance is cleared. */
    open fun onAdInstanceChanged(instance: AdapterInfo?, listener: PrivonorAdapterListener?) {
        if(instance == null) {
            loaded.set(false)
        }
    }

    /**
     * One flag is shared by every placement, and placementId is not consulted.
     */
    open fun isShowing(placementId: String): Boolean {
        return showing.get()
    }

    /**
     * The default hooks only log, and format-specific adapters override the ones they support.
     */
    open fun hideBannerAd(placementId: String) {
        Logger.logInfo("BaseAdAdapter#hideBannerAd: ")
    }

    open fun showBannerAd(placementId: String) {
        Logger.logInfo("BaseAdAdapter#showBannerAd: ")
    }

    open fun onBannerAdShown(placementId: String) {
        Logger.logInfo("BaseAdAdapter#onBannerAdShown: ")
    }

    open fun showRewardedAd(context: Context, placementId: String) {
        Logger.logInfo("BaseAdAdapter#showRewardedAd: ")
    }

    open fun showInterstitialAd(context: Context, placementId: String) {
        Logger.logInfo("BaseAdAdapter#showInterstitialAd: ")
    }

    open fun handleRewardedAdResponse(cacheableAdResponse: CacheableAdResponse) {
        Logger.logInfo("BaseAdAdapter#handleRewardedAdResponse: ")
    }

    open fun handleInterstitialAdResponse(cacheableAdResponse: CacheableAdResponse) {
        Logger.logInfo("BaseAdAdapter#handleInterstitialAdResponse: ")
    }

    open fun handleBannerAdResponse(cacheableAdResponse: CacheableAdResponse) {
        Logger.logInfo("BaseAdAdapter#handleBannerAdResponse: ")
    }

    /**
     * If no callback is registered for the placement id, the result is dropped without notice.
     */
    fun notifySuccess(cacheableAdResponse: CacheableAdResponse) {
        val type = cacheableAdResponse.adResponse.placement.type
        val callback = callbacks[cacheableAdResponse.placementId]
        callback?.invoke(type, PrivonorResults.Success(cacheableAdResponse))
    }

    fun notifyFailure(cache: CacheableAdResponse, exception: Exception) {
        val callback = callbacks[cache.placementId]
        callback?.invoke(cache.adResponse.placement.type, PrivonorResults.Fail(cache, exception))
    }

    open fun registerCallback(
        cacheableAdResponse: CacheableAdResponse,
        callback: ((PlacementType, PrivonorResults<CacheableAdResponse>) -> Unit)
    ) {
        callbacks[cacheableAdResponse.placementId] = callback
        // Placement types other than these three formats are only registered, and no hook is
        // called.
        when (cacheableAdResponse.adResponse.placement.type) {
            PlacementType.VIDEO_REWARDED -> handleRewardedAdResponse(cacheableAdResponse)
            PlacementType.VIDEO_INTERSTITIAL -> handleInterstitialAdResponse(
                cacheableAdResponse
            )

            PlacementType.BANNER -> handleBannerAdResponse(cacheableAdResponse)
            else -> {}
        }
    }

    /**
     * An explicit size wins. Otherwise the bid's w and h are used, e.g. 320 and 50 give from(320,
     * 50). If either is missing, BANNER is used.
     */
    fun resolveBannerSize(size: PrivonorBannerSize?, cacheableAdResponse: CacheableAdResponse):
            PrivonorBannerSize {
        size?.let { return it }
        // For example, a w of 300 with no h gives BANNER.
        return cacheableAdResponse.adResponse.bid_response.w?.let {width ->
            cacheableAdResponse.adResponse.bid_response.h?.let { height ->
                PrivonorBannerSize.from(width, height)
            } ?: PrivonorBannerSize.BANNER
        } ?: PrivonorBannerSize.BANNER
    }

    fun initAvailability() {
        available.set(isAvailable())
    }

    /**
     * Placement types other than the three formats are ignored.
     */
    open fun showAd(context: Context, placementId: String, type: PlacementType) {
        when (type) {
            PlacementType.VIDEO_REWARDED -> showRewardedAd(context, placementId)
            PlacementType.BANNER -> showBannerAd(placementId)
            PlacementType.VIDEO_INTERSTITIAL -> showInterstitialAd(context, placementId)
            else -> {}
        }
    }
}
