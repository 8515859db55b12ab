/*
 * Drives banner ads per placement id through load, display, refresh and teardown. loadBanner and
 * fetchAdInternal request a response, and prepareAd hands it to an adapter. The adapter's callback
 * saves the ad, notifies listeners and then runs a step chosen by the caller, such as showing it.
 * Each placement has a current ad and a next-ad slot in metadataRepository. runPreload fills the
 * slot, and showNextAd, called by the refresh timer that handleRefreshRate arms, moves it into
 * current and starts the next preload. loadingStates and preloadStates guard against duplicate
 * loads and preloads, and the activity callbacks pause, resume or remove timers and views.
 */
package io.privonor.wave

import android.app.Activity
import android.util.Log
import android.view.View
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.PrivonorBannerAdListener
import java.util.concurrent.TimeUnit

/**
 * Creating an instance registers it with activityHandler in init, so its lifecycle callbacks
 * receive the dispatcher's activity events from construction on.
 */
internal class BannerAdHandler(
    private val adRepository: AdRequester,
    private val metadataRepository: MetadataRepository,
    private val notifyRepository: NotifyRepository,
    private val adapterFactory: AdapterFactory,
    private val sentryReport: AdErrorReporter,
    private val executor: ExecutorManager,
    private val bannerViewHandler: BannerViewHandler,
    private val eventTrackingRepository: EventTrackingRepository,
    activityHandler: ActivityLifecycleDispatcher
) : ActivityEventListener {
    /**
     * Per-placement flag for a running load. loadBanner sets it with put and returns at once when
     * the old value was already true. fetchAdInternal clears it in finally, and showIfLoaded reads
     * it to decide whether only the view is shown.
     */
    private val loadingStates by lazy(LoadingStatesFactory)
    /**
     * True while runPreload is working for the placement. It is cleared on every exit path, and
     * left to the new preload when one was handed over through showNextAd.
     */
    private val preloadStates by lazy(PreloadStatesFactory)

    init {
        activityHandler.addCallback(this@BannerAdHandler)
    }

    /**
     * The put is an atomic test-and-set, so only a caller that finds no entry or false schedules
     * runPreload. Two calls in a row for "p1" see null and then true, so the second returns
     * without starting a second preload.
     */
    private fun preloadNextAd(placementId: String) {
        Logger.logInfo("BannerAdHandler#preloadNextAd: $placementId")
        val preloading = preloadStates.put(placementId, true) ?: false
        if (preloading) {
            Logger.logInfo("BannerAdHandler#preloadNextAd: $placementId is already preloading")
            return
        }
        executor.executeOn { runPreload(placementId) }
    }

    /**
     * Makes at most five attempts to fill the next-ad slot. An unexpired stored next ad ends the
     * work, and an expired one is dropped and replaced. A new response becomes the next ad when a
     * current ad exists; otherwise it is prepared and shown as the current ad. Each failure sleeps
     * for a backoff delay, and the fifth falls back to the refresh timer.
     */
    private fun runPreload(placementId: String) {
        // Set only when showNextAd is called below; that call's preloadNextAd has claimed the flag
        // again, so finally must not clear it.
        var handedOver = false
        try {
            Logger.logInfo("BannerAdHandler#preloadNextAd: $placementId running the preload")
            var attempt = 0
            while (attempt < 5) {
                try {
                    val storedNextAd = metadataRepository.getNextAd(placementId, PlacementType.BANNER)
                    if (storedNextAd != null) {
                        if (!storedNextAd.isExpired()) {
                            Logger.logInfo("BannerAdHandler#preloadNextAd: There is an already a next ad for ${storedNextAd.placementId}")
                            return
                        }
                        Logger.logWarning("BannerAdHandler#preloadNextAd: there is already next ad for ${storedNextAd.placementId} but it has expired")
                        metadataRepository.expireNextAd(storedNextAd.placementId, PlacementType.BANNER)
                    }
                    val holder = bannerViewHandler.getEntry(placementId)
                    // A placement without a registered holder is still requested, with a default
                    // PrivonorBannerConfig.
                    val config = holder?.config ?: PrivonorBannerConfig()
                    val adResponse = adRepository.requestAd(placementId, config)
                    val cacheableAdResponse = CacheableAdResponse(
                        placementId = placementId,
                        requestId = adResponse.request_id,
                        adResponse = adResponse,
                        createdAt = System.currentTimeMillis(),
                    )
                    // When a current ad is present, the response only waits in the next-ad slot
                    // for showNextAd to swap it in.
                    if (metadataRepository.hasCurrentAd(placementId, PlacementType.BANNER)) {
                        metadataRepository.storeNextAd(cacheableAdResponse)
                        Logger.logDebug("BannerAdHandler#preloadNextAd: NEXT AD IS LOADED AND CACHED SUCCESSFULLY! for $placementId")
                        if (isVisible(placementId)) {
                            // An idle timer means no refresh will swap the next ad in, so it is
                            // shown right away, unless the publisher stopped the refresh.
                            if (holder != null && holder.isTimerIdle() && !holder.refreshStoppedByPub) {
                                Logger.logInfo("BannerAdHandler#preloadNextAd: showing next ad since refresh has been cancelled")
                                // Cleared before showNextAd so that its preloadNextAd call finds
                                // false and schedules a fresh preload instead of returning as a
                                // duplicate.
                                preloadStates[placementId] = false
                                handedOver = true
                                showNextAd(placementId)
                            }
                        }
                        return
                    }
                    // With no current ad, the response goes through prepareAd. Its success
                    // callback shows the ad and then asks for another preload to fill the still
                    // empty next slot.
                    Logger.logWarning("BannerAdHandler#preloadNextAd: storing nextAd as current for $placementId")
                    prepareAd(cacheableAdResponse) {
                        showCachedAd(it)
                        Logger.logInfo("BannerAdHandler#preloadNextAd: loading again the next Ad since it was stored as current")
                        preloadNextAd(it.placementId)
                    }
                    return
                } catch (e: Exception) {
                    // The delay uses the attempt count before the increment, so the four sleeps
                    // use attempts 0 to 3 with 500L. The fifth failure returns before sleeping.
                    val delay = Backoff.backoffDelay(attempt, 500L)
                    attempt++
                    if (attempt >= 5) {
                        Logger.logWarning("BannerAdHandler#preloadNextAd: unable to pre-load-next-ad.. enable the refresh timer")
                        // Giving up clears the flag and arms the refresh timer if the placement
                        // has a holder and refresh is not stopped by the publisher. The timer's
                        // expiry calls showNextAd, which requests a preload again.
                        preloadStates[placementId] = false
                        handleRefreshRate(placementId)
                        return
                    }
                    Logger.logWarning("BannerAdHandler#preloadNextAd: unable to preload Next Ad for $placementId next retry count: $attempt after $delay")
                    try {
                        TimeUnit.MILLISECONDS.sleep(delay)
                    } catch (sleepError: Exception) {
                        // a failed wait is only reported, the retry goes on
                        Logger.logError("tryOptional WARNING", sleepError)
                        // The sentry reporter is used only once the SDK holder is initialized;
                        // otherwise a hint is logged.
                        if (SdkHolder.isInitialized()) {
                            SdkHolder.sentryReporter
                                .reportError("TRY_OPTIONAL", sleepError, LogLevel.WARNING)
                        } else {
                            Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
                        }
                    }
                }
            }
        } finally {
            // Runs after the early returns as well, so a placement never stays marked as
            // preloading; the flag of a preload that showNextAd started is left to that preload.
            if (!handedOver) preloadStates[placementId] = false
        }
    }

    /**
     * Dispatches the display of the loaded ad to the executor and the next-ad preload to the main
     * thread as two separate tasks.
     */
    internal fun showBanner(placementId: String) {
        executor.executeOn { showIfLoaded(placementId) }
        executor.submitToMainThread { preloadNextAd(placementId) }
    }

    /**
     * Swaps the next ad in. A COMPLETE event is tracked for the current ad, which is then removed
     * by request id. The next slot is expired, and the taken ad goes through prepareAd, whose
     * success shows it. A preload is requested afterwards whether or not a next ad existed, so an
     * empty slot gets refilled.
     */
    fun showNextAd(placementId: String) {
        Logger.logInfo("BannerAdHandler#showNextAd: $placementId")
        val nextAd = metadataRepository.getNextAd(placementId, PlacementType.BANNER)
        if (nextAd != null) {
            val currentAd = metadataRepository.getCachedAd(placementId, PlacementType.BANNER)
            if (currentAd != null) {
                Logger.logInfo("BannerAdHandler#showNextAd: trigger on complete for $placementId auction: ${currentAd.adResponse.bid_response.id}")
                eventTrackingRepository.track(TrackingEvent("COMPLETE"), currentAd.adResponse)
                metadataRepository.removeCachedAd(currentAd.placementId, PlacementType.BANNER, currentAd.requestId)
            }
            Logger.logInfo("BannerAdHandler#showNextAd: caching nextAd and showing it for $placementId auction: ${nextAd.adResponse.bid_response.id}")
            metadataRepository.expireNextAd(placementId, PlacementType.BANNER)
            prepareAd(nextAd, ::showBannerAdInternal)
        } else {
            Logger.logWarning("BannerAdHandler#showNextAd there is no next ad")
        }

        preloadNextAd(placementId)
    }

    /**
     * Returns unless the publisher had stopped refresh. Otherwise the flag is cleared and a load
     * runs on the executor through loadIfNeeded.
     */
    internal fun resumeRefresh(placementId: String) {
        bannerViewHandler.takeIf { isRefreshStoppedByPub(placementId) } ?: return
        bannerViewHandler.getEntry(placementId)?.refreshStoppedByPub = false
        postLoad(placementId)
    }

    /**
     * With the flag set, handleRefreshRate returns true without arming a timer and
     * onActivityResumed skips the banner, so refresh stays off until resumeRefresh.
     */
    internal fun pauseRefresh(placementId: String) {
        bannerViewHandler.getEntry(placementId)?.refreshStoppedByPub = true
        bannerViewHandler.getEntry(placementId)?.cancelTimer()
    }

    private fun postLoad(placementId: String) {
        executor.executeOn { loadIfNeeded(placementId) }
    }

    /**
     * handleRefreshRate returns false only when there is no holder, so a visible placement without
     * one stops here. In every other case, visible or not, the ad is fetched with the holder's
     * config or a default, and with the stored listener.
     */
    private fun loadIfNeeded(placementId: String) {
        if (isVisible(placementId)) {
            handleRefreshRate(placementId).takeIf { it } ?: return
        }
        fetchAdInternal(
            placementId,
            bannerViewHandler.getEntry(placementId)?.config ?: PrivonorBannerConfig(),
            notifyRepository.bannerListeners[placementId]
        )
    }

    private fun isRefreshStoppedByPub(placementId: String): Boolean {
        return bannerViewHandler.isRefreshStoppedByPub(placementId)
    }

    /**
     * Requests a new ad only when no next ad is stored; a stored one is shown through showNextAd
     * instead. The empty callback means prepareAd saves the response and notifies the listener
     * without showing it. Any exception, including one from showNextAd, reports the failure to the
     * given listener, and finally clears the loading flag on every path.
     */
    private fun fetchAdInternal(
        placementId: String,
        bannerConfig: PrivonorBannerConfig,
        privonorBannerAdListener: PrivonorBannerAdListener?
    ) {
        try {
            loadingStates[placementId] = true
            if (!metadataRepository.isNextAdStored(placementId, PlacementType.BANNER)) {
                val adResponse = adRepository.requestAd(placementId, bannerConfig)
                val cacheableAdResponse = CacheableAdResponse(
                    placementId = placementId,
                    requestId = adResponse.request_id,
                    adResponse = adResponse,
                    createdAt = System.currentTimeMillis(),
                )
                bannerViewHandler.updateRefreshInterval(cacheableAdResponse)
                prepareAd(cacheableAdResponse) { }
            } else {
                Logger.logInfo("BannerAdHandler#loadAdAsync: there is already next ad stored. display it")
                showNextAd(placementId)
            }
        } catch (e: Exception) {
            reportLoadFailure(placementId, e, privonorBannerAdListener)
        } finally {
            loadingStates[placementId] = false
        }
    }

    internal fun hideBanner(placementId: String) {
        executor.executeOn { closeCurrentAd(placementId) }
    }

    /**
     * Acts only when a current ad is cached. The holder is set to GONE, its view is hidden and
     * removed, the adapter is told to hide, and close listeners are notified. After that, the
     * current ad is removed from the cache by request id.
     */
    private fun closeCurrentAd(placementId: String) {
        metadataRepository.getCachedAd(placementId, PlacementType.BANNER)?.let {
            // View work runs on the main thread, and this executor thread waits at most 3 s for
            // it. If the wait throws, removeCachedAd below is skipped.
            executor.submitToMainThread {
                synchronized(bannerViewHandler) {
                    bannerViewHandler.getEntry(placementId)?.let { holder ->
                        holder.bannerVisibilityState = View.GONE
                        bannerViewHandler.applyVisibilityAsync(placementId)
                        bannerViewHandler.removeBannerAsync(placementId)
                    }
                }
                val bidding = it.adResponse.getAdvancedBidding()
                synchronized(adapterFactory) {
                    adapterFactory.getAdapter(bidding).hideBannerAd("")
                }
                notifyRepository.notifyClosed(it.adResponse)
            }.get(3_000, TimeUnit.MILLISECONDS)
            metadataRepository.removeCachedAd(placementId, PlacementType.BANNER, it.requestId)
        }
    }

    override fun onActivityCreated(activity: Activity) {
        // Not used
    }

    override fun onActivityStarted(activity: Activity) {
        // Not used
    }

    /**
     * For each banner of the resumed activity, a RESUME event is tracked first, even when the
     * banner is then skipped because of a publisher stop or a missing view. A pause longer than
     * 900_000 ms, for example 1_200_000 ms, cancels the timer and, on the executor, shows a stored
     * next ad or starts a preload. A shorter pause restarts the existing timer, or loads through
     * postLoad when there is no timer.
     */
    override fun onActivityResumed(activity: Activity) {
        Logger.logInfo("BannerAdHandler#onResume: is triggered")
        bannerViewHandler.getBannersForActivity(activity).forEach { holder ->
            trackEvent(TrackingEvent("RESUME"), holder.placementId)
            val pausedFor = System.currentTimeMillis() - holder.lastPaused
            if (holder.refreshStoppedByPub || holder.bannerView == null) return@forEach
            // after a long pause the banner is refreshed instead of resuming the timer
            if (pausedFor > 900_000L) {
                holder.cancelTimer()
                executor.executeOn {
                    if (metadataRepository.isNextAdStored(holder.placementId, PlacementType.BANNER)) {
                        showNextAd(holder.placementId)
                    } else {
                        preloadNextAd(holder.placementId)
                    }
                }
                return@forEach
            }
            var restarted = false
            holder.refreshTimer?.let { timer ->
                timer.startTimer()
                restarted = true
            }
            if (!restarted) {
                Logger.logInfo("BannerAdHandler#onResume: unable to restart timer! manual refresh")
                postLoad(holder.placementId)
            }
        }
    }

    private fun isActivityAttachedInternal(placementId: String): Boolean =
        bannerViewHandler.isActivityAttached(placementId)

    /**
     * Requires a non-null ad that is not expired and not already marked shown for its request id
     * and placement type. The adapter's accept is asked only when both of those hold, because &&
     * short-circuits.
     */
    internal fun canDisplay(cache: CacheableAdResponse?): Boolean {
        if (cache == null) return false
        val expired = cache.isExpired()
        val type = cache.adResponse.placement.type
        val consumed = metadataRepository.isAdShown(cache.placementId, cache.requestId, type)
        return !expired && !consumed &&
                adapterFactory.getAdapter(cache.adResponse.getAdvancedBidding()).accept(cache)
    }

    /**
     * A PAUSE event is tracked for each banner of the paused activity. For banners with a view, a
     * running timer keeps the elapsed time so far and loses its pending message 0 and expiry
     * runnable, all under the timer's lock. lastPaused is then recorded, and onActivityResumed
     * measures the pause length from it.
     */
    override fun onActivityPaused(activity: Activity) {
        bannerViewHandler.getBannersForActivity(activity).forEach {
            trackEvent(TrackingEvent("PAUSE"), it.placementId)
            if (it.bannerView == null) return@forEach
            Logger.logInfo("BannerAdHandler#onPause: BannerHolders exist and stopping timer for ${it.placementId}")
            it.refreshTimer?.let { timer ->
                synchronized(timer) {
                    if (!timer.isIdle()) {
                        timer.elapsedMillis = System.currentTimeMillis().minus(timer.startTimeMillis)
                        timer.removeMessages(0)
                        timer.removeCallbacks(timer.expireRunnable)
                    }
                }
            }
            it.lastPaused = System.currentTimeMillis()
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * Only the views are removed here; cached ads in metadataRepository are not touched.
     */
    override fun onActivityDestroyed(activity: Activity) {
        bannerViewHandler.getBannersForActivity(activity).forEach {
            bannerViewHandler.removeBannerAsync(it.placementId)
        }
    }

    @Synchronized
    internal fun loadBanner(
        activity: Activity,
        placementId: String,
        bannerConfig: PrivonorBannerConfig,
        privonorBannerAdListener: PrivonorBannerAdListener?
    ) {
        try {
            if (placementId.isBlank()) {
                throw PrivonorException("Banner Placement Id is missing", tag = "MISSING_PLACEMENT_ID")
            }
            // put returns the previous flag. True means a load is already running for this
            // placement, so the call returns with no callback.
            if (loadingStates.put(placementId, true) == true) return
            // A holder whose timer is running already has a refresh scheduled. Only the listener
            // is stored, so that the refresh's prepareAd can notify it, and the flag set above is
            // cleared.
            bannerViewHandler.getEntry(placementId)?.let {
                if (!it.isTimerIdle()) {
                    if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                        Log.i("PrivonorWave", "Banner load is scheduled")
                    }
                    privonorBannerAdListener?.let { listener ->
                        notifyRepository.bannerListeners[placementId] = listener
                    }
                    loadingStates[placementId] = false
                    return
                }
            }
            bannerViewHandler.registerBanner(activity = activity, placementId, bannerConfig)
            val nextAd = metadataRepository.getCachedAd(placementId, PlacementType.BANNER)
            // A cached ad that canDisplay accepts is reported as loaded at once, without a
            // request. Otherwise the listener is stored for notifyBannerLoaded and the fetch runs
            // on the executor, which clears the flag when it finishes.
            if (nextAd != null && canDisplay(nextAd)) {
                privonorBannerAdListener?.onBannerAdLoaded()
                loadingStates[placementId] = false
            } else {
                privonorBannerAdListener?.let {
                    notifyRepository.bannerListeners[placementId] = it
                }
                executor.executeOn {
                    fetchAdInternal(placementId, bannerConfig, privonorBannerAdListener)
                }
            }

        } catch (e: Exception) {
            reportLoadFailure(placementId, e, privonorBannerAdListener)
            loadingStates[placementId] = false
        }
    }

    private fun reportLoadFailure(
        placementId: String,
        e: Exception,
        privonorBannerAdListener: PrivonorBannerAdListener?
    ) {
        // PrivonorException keeps its own tag. Anything else is reported as UNABLE_TO_LOAD_AD.
        sentryReport.reportError(
            if (e is PrivonorException) e.tag else "UNABLE_TO_LOAD_AD", e, null,
            mapOf("placement.id" to placementId, "placement.type" to PlacementType.BANNER.name)
        )
        // The listener or notifyRepository is called on the main thread.
        executor.submitToMainThread { notifyFailed(privonorBannerAdListener, e, placementId) }
    }

    /**
     * A given listener gets the failure directly; without one, notifyRepository is asked to notify
     * for the placement.
     */
    private fun notifyFailed(privonorBannerAdListener: PrivonorBannerAdListener?, e: Exception, placementId: String) {
        privonorBannerAdListener?.let { privonorBannerAdListener ->
            privonorBannerAdListener.onBannerAdLoadFailed(e)
        } ?: notifyRepository.notifyFailure(e, PlacementType.BANNER, placementId)
    }

    /**
     * While a load is running, only the view is shown. Otherwise, a placement with an attached
     * activity shows its cached ad if canDisplay accepts it. A placement with no attached activity
     * only logs a hint.
     */
    private fun showIfLoaded(placementId: String) {
        if (loadingStates[placementId] == true) {
            bannerViewHandler.showBanner(placementId)
        } else if (isActivityAttachedInternal(placementId)) {
            metadataRepository.getCachedAd(placementId, PlacementType.BANNER)?.let {
                if (canDisplay(it)) {
                    showCachedAd(it)
                } else {
                    // An ad that cannot be displayed is passed to removeCachedAd instead of being shown.
                    metadataRepository.removeCachedAd(it.placementId, PlacementType.BANNER, it.requestId)
                }
            }
        } else {
            if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                Log.i("PrivonorWave", "You need to load banner first")
            }
        }
    }

    private fun showBannerAdInternal(ad: CacheableAdResponse) {
        Logger.logInfo("BannerAdHandler#showBannerAdInternal: displaying Ad ${ad.placementId} auction: ${ad.adResponse.bid_response.id}")
        executor.submitToMainThread { cacheAndRefresh(ad) }
    }

    /**
     * Runs on the main thread. It shows the view, arms or restarts the refresh timer for the next
     * swap, and tells the adapter that the banner was shown.
     */
    private fun cacheAndRefresh(cache: CacheableAdResponse) {
        bannerViewHandler.showBanner(cache.placementId)
        handleRefreshRate(cache.placementId)
        adapterFactory.getAdapter(cache.adResponse.getAdvancedBidding())
            .onBannerAdShown(cache.placementId)
    }

    /**
     * When the adapter's isShowing is true for the placement, the ad is displayed without
     * preparing it again. Otherwise prepareAd runs first, and its success callback displays the
     * ad.
     */
    private fun showCachedAd(cache: CacheableAdResponse) {
        Logger.logInfo("BannerAdHandler#handleShowCachedBanner: showing for ${cache.placementId} auction: ${cache.adResponse.bid_response.id}")
        if (adapterFactory.getAdapter(cache.adResponse.getAdvancedBidding())
                .isShowing(cache.placementId)
        ) {
            Logger.logInfo("BannerAdHandler#handleShowCachedBanner: banner is ready to be shown for ${cache.placementId}")
            showBannerAdInternal(cache)
        } else {
            Logger.logInfo("BannerAdHandler#handleShowCachedBanner: preparing the response for ${cache.placementId} auction: ${cache.adResponse.bid_response.id}")
            prepareAd(cache) { showBannerAdInternal(cache) }
        }
    }

    /**
     * Records the request id on the holder, updates the refresh interval and registers an adapter
     * callback for the response. On success the ad is saved, the placement's stored listener is
     * notified and callback runs. On failure the error is reported and failure listeners are
     * notified. If setup itself throws, the failure goes to notifyRepository because no listener
     * is passed, and the ad is removed by request id.
     */
    private fun prepareAd(
        cache: CacheableAdResponse,
        callback: (CacheableAdResponse) -> Unit
    ) {
        Logger.logInfo("BannerAdHandler#prepareResponseFrom: ${cache.placementId} requestId: ${cache.requestId}")
        try {
            // logReceivedAd reads the session from metadataRepository; if that throws, the catch
            // below handles it.
            logReceivedAd(cache.adResponse)
            bannerViewHandler.getEntry(cache.placementId)?.bannerRequestId =
                cache.requestId
            bannerViewHandler.updateRefreshInterval(cache)
            adapterFactory.getAdapter(cache.adResponse.getAdvancedBidding())
                .registerCallback(cache) { _, result ->
                    when (result) {
                        is PrivonorResults.Fail -> {
                            val value = result.result
                            Logger.logThrowable(result.exception)
                            sentryReport.reportError("UNABLE_TO_LOAD_AD", result.exception, value?.adResponse)
                            // A failed result that carries an ad restarts the refresh timer when
                            // the banner is visible, so a later swap tries again, and then that ad
                            // is dropped. The elvis runs showNextAd when let yields null, which
                            // covers a failed result without an ad.
                            value?.let { ad ->
                                if (isVisible(ad.placementId)) {
                                    Logger.logWarning(
                                        "\n                                        BannerAdHandler#prepareResponseFrom: adapter fail to load a cache\n                                        trigger the refresh since view already in visible state\n                                        placementId: ${ad.placementId}\n                                        auctionId: ${ad.adResponse.bid_response.id}\n                                    "
                                    )
                                    handleRefreshRate(ad.placementId)
                                }
                                metadataRepository.removeCachedAd(ad.placementId, PlacementType.BANNER, ad.requestId)
                            } ?: showNextAd(cache.placementId)

                            notifyRepository.notifyFailure(
                                result.exception,
                                PlacementType.BANNER,
                                value?.placementId
                            )
                        }

                        is PrivonorResults.Success -> {
                            val success = result.result
                            metadataRepository.saveAd(success)
                            DispatchedValue(success.placementId)
                                .dispatch { notifyBannerLoaded(it) }
                            callback(success)
                        }
                    }
                    Unit
                }

        } catch (e: Exception) {
            reportLoadFailure(cache.placementId, e, null)
            metadataRepository.removeCachedAd(cache.placementId, PlacementType.BANNER, cache.requestId)
        }
    }

    /**
     * The listener is looked up when the notification runs, so it is the one last stored for the
     * placement, if any.
     */
    private fun notifyBannerLoaded(dispatchedValue: DispatchedValue<String?>) {
        dispatchedValue.value?.let { notifyRepository.bannerListeners[it]?.onBannerAdLoaded() }
    }

    /**
     * Returns false only when the placement has no holder. A publisher stop returns true without
     * touching the timer. An idle timer gets a callback that runs showNextAd on the executor. The
     * existing timer is reused, or a PlacementTimer is created with refreshInterval times 1000, so
     * 30 becomes 30_000, and the timer is then started.
     */
    private fun handleRefreshRate(placementId: String): Boolean {
        Logger.logInfo("BannerAdHandler#handleRefreshRate: is called")
        val holder = bannerViewHandler.getEntry(placementId) ?: return false
        if (holder.refreshStoppedByPub) {
            return true
        }
        val isTimerIdle = holder.isTimerIdle()
        if (isTimerIdle) {
            Logger.logInfo("BannerAdHandler#handleRefreshRate: start new refresh" + "refreshRate: ${holder.refreshInterval}")

            // wait in a timeout to start over a load
            val callback: (String) -> Unit = { id ->
                Logger.logDebug("BannerAdHandler#handleRefreshRate: refresh is triggered to show next ad")
                executor.executeOn { showNextAd(id) }
            }
            holder.refreshTimer?.let { it.callback = callback }
                ?: PlacementTimer(
                    holder.placementId,
                    holder.refreshInterval * 1000,
                    callback
                ).also { holder.refreshTimer = it }
            holder.refreshTimer?.startTimer()
        }
        // isTimerIdle was read once, so exactly one of the two branches starts the timer.
        if (!isTimerIdle) {
            Logger.logInfo("BannerAdHandler#handleRefreshRate: is not cancelled yet.. start over")
            holder.refreshTimer?.startTimer()
        }
        return true
    }

    private fun isVisible(placementId: String): Boolean {
        return bannerViewHandler.isVisible(placementId)
    }

    private fun logReceivedAd(adResponse: RequestAdResponse) {
        Logger.logInfo(
            "\nReceived ad: " +
                    "\nRequestID = ${adResponse.request_id}, " +
                    "\nPlacementID = ${adResponse.placement.id}, " +
                    "\nSessionID = ${metadataRepository.getSession().id}, " +
                    "\nAuctionID = ${adResponse.bid_response.id}, " +
                    "\nCampaignID = ${adResponse.bid_response.cid}, " +
                    "\nCreativeID = ${adResponse.bid_response.crid}\n"
        )

        Logger.logInfo("\nBidder: ${adResponse.bid_response.bidder.name}\n")
    }

    /**
     * Tracking happens on the executor and only when a current ad is cached for the placement;
     * otherwise nothing is sent.
     */
    private fun trackEvent(tracking: TrackingEvent, placementId: String) {
        executor.executeOn {
            metadataRepository.getCachedAd(placementId, PlacementType.BANNER)?.let {
                eventTrackingRepository.track(tracking, it.adResponse)
            }
        }
    }

}
