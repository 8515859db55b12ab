/*
 * Loads and shows full-screen ads per placement id, keeping a holder of pending listeners in
 * adHolders while a load runs. loadAd adds listeners to the placement's holder and, for the first
 * caller only, queues loadAdInBackground on the executor. The background load either reuses a
 * ready cached ad or requests a new one, checks its placement type and advanced-bidding
 * parameters, and registers it with the adapter picked by its bidding kind. Results come back
 * through a PrivonorLoadAdObserver that removes the holder, clears its consumed flag and notifies
 * every listener. showAd checks connectivity and isAdReady before handing off to the adapter, and
 * isAdReady evicts stale ads, which may fire an expiry callback and an automatic reload.
 */
package io.privonor.wave

import android.content.Context
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.bidding.v1.BidderInfo
import io.privonor.wave.api.shared.billing.v1.AuctionBillingEncrypted
import io.privonor.wave.api.shared.placement.v1.Placement
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.shared.reward.v1.Reward
import io.privonor.wave.api.ssp.service.v1.BidResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.third_party.iab.openrtb.v2.APIFramework
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorAdListener
import io.privonor.wave.sdk.PrivonorAdObserver
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.sdk.PrivonorCMPListener
import io.privonor.wave.sdk.PrivonorLoadAdObserver
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import java.util.concurrent.ConcurrentHashMap
import okio.ByteString

/**
 * Cached ads are read from metadataRepository and show listeners are stored on notifyRepository;
 * the only per-placement state kept here is adHolders.
 */
internal class PrivonorAdManager(
    val context: Context,
    private val executor: ExecutorManager,
    private val adRepository: AdRequester,
    val metadataRepository: MetadataRepository,
    val notifyRepository: NotifyRepository,
    val adapterFactory: AdapterFactory,
    private val sentryReport: SentryReporter,
    private val billingRepository: BillingNotifier,
    private val tcfRepository: ConsentManager
) {
    /**
     * The map is concurrent because loadAd also runs on the executor through reloadIfEnabled,
     * while entries are removed inside the load observer's callback, which dispatchLoadResult
     * posts through MainThreadTask.
     */
    private val adHolders by lazy { ConcurrentHashMap<String, PlacementListeners>() }

    /**
     * Returns true only when the ad was handed to an adapter; each false path reports an error
     * first. The show listener is stored on notifyRepository before any check, so it is already in
     * place when notifyFailure and onShowFailed run below.
     */
    fun showAd(
        context: Context,
        placementId: String,
        showListener: PrivonorAdShowListener?,
        type: PlacementType,
    ): Boolean {
        // The when covers every PlacementType. Banners are rejected straight to the given listener
        // and never touch notifyRepository.
        when (type) {
            PlacementType.VIDEO_INTERSTITIAL -> {
                notifyRepository.interstitialListener = showListener
            }
            // The cast throws if the listener is not a rewarded listener. A null listener is kept.
            PlacementType.VIDEO_REWARDED -> {
                // rewarded placements require a rewarded listener
                notifyRepository.rewardedListener = showListener as PrivonorRewardedAdShowListener?
            }
            PlacementType.BANNER -> {
                showListener?.onError(PrivonorException("Please call PrivonorWave.showBannerAd method to show banner"))
                return false
            }
        }

        // The offline check runs before isAdReady, so no cached ad is inspected or evicted while
        // there is no connection.
        if (!ConnectivityChecker.isOnline(context)) {
            notifyRepository.notifyFailure(
                exception = PrivonorException("No Internet Connection"),
                placementType = type,
                placementId = placementId
            ) {
                notifyRepository.onShowFailed(type, placementId)
            }
            return false
        }

        // When this is true the cached ad was left in place, so the second getCachedAd below finds
        // the same ad.
        val isPlacementReady = isAdReady(placementId, type)

        if (isPlacementReady) {
            val ad = metadataRepository.getCachedAd(placementId, type)
            // If the ad is somehow gone, the UNSUPPORTED adapter is used rather than failing here.
            adapterFactory.getAdapter(
                ad?.adResponse?.getAdvancedBidding()
                    ?: AdvancedBidding.UNSUPPORTED
            ).showAd(
                context = context,
                placementId = placementId,
                type = type,
            )
        } else {
            notifyRepository.notifyFailure(
                exception = PrivonorException("Ad is not available"),
                placementType = type,
                placementId = placementId
            ) {
                notifyRepository.onShowFailed(type, placementId)
            }
            return false
        }

        return true
    }

    /**
     * Listeners that arrive while a load is in flight join the same holder, and the one result
     * reaches all of them.
     */
    fun loadAd(
        placementId: String,
        placementType: PlacementType,
        observer: PrivonorAdListener?
    ) {
        // A blank id is reported and returned to the observer at once, and no holder is created
        // for it.
        if (placementId.isBlank()) {
            PrivonorException("Placement Id is missing").run {
                sentryReport.reportError(
                    "MISSING_PLACEMENT_ID",
                    this,
                    null,
                    mapOf(
                        "placement.type" to placementType.name,
                    )
                )
                observer?.onError(this)
            }
            return
        }

        // The holder keeps the placementType of the first caller. A later call for the same id
        // with another type joins that holder.
        val placementHolder = adHolders.getOrPut(placementId) {
            PlacementListeners(placementId, placementType)
        }

        observer?.run {
            // The logged value is what listeners.add returned for this observer.
            Logger.logInfo("PrivonorFullAdHolder#addListenerIfAbsent: added? : ${placementHolder.listeners.add(this)}")
        }

        // The consumed flag marks a load in progress. A second call returns here without starting
        // another request. The holder is removed, and the flag cleared, when the load reports Fail
        // or Success.
        if (!placementHolder.consumed.compareAndSet(false, true)) {
            Logger.logInfo("AdHandler#loadAd: is currently Loading")
            return
        }

        // The background load reports through dispatchLoadResult, not through a return value.
        executor.executeOn { loadAdInBackground(placementId, placementType) }
    }

    /**
     * Posts the result to the observer through MainThreadTask, passing the result and observer as
     * one pair. A null observer drops the result without posting anything.
     */
    fun dispatchLoadResult(
        result: PrivonorResults<String>,
        observer: PrivonorLoadAdObserver?
    ) {
        if (observer == null) return
        MainThreadTask(result to observer).execute {
            it.second.onComplete(it.first)
        }
    }

    /**
     * Ready means cached, not expired, not yet shown, and accepted by the adapter for the ad's
     * bidding kind. Any cached ad failing one of these is removed before false is returned.
     */
    fun isAdReady(
        placementId: String,
        type: PlacementType,
    ): Boolean {
        val ad = metadataRepository.getCachedAd(placementId, type)

        if (ad == null) {
            return false
        } else {
            // For example, an expired ad that was never shown is removed and handleAdExpired gets
            // true. An unexpired ad that was already shown is removed with false, so there is no
            // callback and no reload.
            val isExpired = ad.isExpired()
            val isShown = metadataRepository.isAdShown(placementId, ad.requestId, type)

            if (!isExpired && !isShown) {
                if (adapterFactory.getAdapter(ad.adResponse.getAdvancedBidding()).accept(ad)) {
                    return true
                }
            }

            metadataRepository.removeCachedAd(placementId, type, ad.requestId)

            // The expiry callback and auto-reload run only when the ad aged out on its own and was
            // not shown. A shown ad or an adapter that is not ready is dropped silently.
            handleAdExpired(ad, isExpired && !isShown)
            return false
        }
    }

    /**
     * Without consent, the show waits until the consent screen calls onFinished. onPresented is
     * ignored.
     */
    fun showAdAfterConsent(
        context: Context,
        placementId: String,
        showListener: PrivonorAdShowListener?,
        type: PlacementType
    ) {
        if (!tcfRepository.isConsentGiven()) {
            val activity = context.findActivity()
            if (activity != null) {
                tcfRepository.showConsentScreen(
                    activity = activity,
                    listener = object : PrivonorCMPListener {
                        override fun onPresented() {
                            // Do nothing
                        }
                        override fun onFinished() {
                            showAd(
                                context = context,
                                placementId = placementId,
                                showListener = showListener,
                                type = type
                            )
                        }
                    },
                    showSecondLayer = false
                )
            }
        } else {
            showAd(
                context = context,
                placementId = placementId,
                showListener = showListener,
                type = type
            )
        }
    }

    /**
     * Resource reading and adapter registration for the mock both run on the executor, not on the
     * caller's thread.
     */
    fun loadMockAd(
        context: Context,
        mockedMraidPath: String, // Relative path without extension
        placementId: String,
        observer: PrivonorAdObserver?
    ) {
        executor.executeOn {
            loadMockAdInBackground(context, mockedMraidPath, placementId, observer)
        }
    }

    /**
     * An empty id is ignored, so any stored id stays as it was.
     */
    fun setExternalUserId(userId: String) {
        if (userId.isNotEmpty()) {
            metadataRepository.sharedPrefRepository.put("io.privonor.wave.EXTERNAL_USER_ID", userId)
        }
    }

    /**
     * isAdReady passes true only for an ad that expired without being shown. The expiry callback
     * goes to the stored show listener for the ad's placement type; banners have none. The reload
     * is queued on the executor after the callback.
     */
    fun handleAdExpired(
        cacheableAdResponse: CacheableAdResponse,
        showCallBack: Boolean
    ) {
        if (!showCallBack) return

        cacheableAdResponse.run {
            when (adResponse.placement.type) {
                PlacementType.VIDEO_INTERSTITIAL -> notifyRepository.interstitialListener
                PlacementType.VIDEO_REWARDED -> notifyRepository.rewardedListener
                PlacementType.BANNER -> null
            }
        }?.onAdExpired()

        executor.executeOn {
            reloadIfEnabled(cacheableAdResponse)
        }
    }

    /**
     * loadAdInBackground calls this at the start of every load, and the flush runs as its own
     * executor task.
     */
    fun scheduleBillingRefresh() {
        executor.executeOn {
            refreshBilling()
        }
    }

    private companion object {
        private fun PrivonorAdManager.refreshBilling() = billingRepository.runPendingNotifications()

        /**
         * Auto reload stays off unless the stored preference is true. After the first read, the
         * flag is taken from MetadataRepository.cache instead of preferences.
         */
        private fun PrivonorAdManager.reloadIfEnabled(
            cacheableAdResponse: CacheableAdResponse
        ) {
            // cached value first, then the stored preference
            val cache = MetadataRepository.cache
            val shouldReload = (cache["io.privonor.wave.AUTO_RELOAD_KEY"] as? Boolean)
                ?: metadataRepository.sharedPrefRepository.getPrefs()
                    .getBoolean("io.privonor.wave.AUTO_RELOAD_KEY", false)
                    .also { cache["io.privonor.wave.AUTO_RELOAD_KEY"] = it }
            // A reload goes ahead while the round is at most 2, and each reload stores the count
            // read from autoReloadCount plus one in both the cache and preferences. With round 2,
            // for example, 3 is stored and the load starts; a later call that reads 3 does not
            // reload.
            val round = metadataRepository.autoReloadCount()

            if (shouldReload && round <= 2) {
                cacheableAdResponse.run {
                    val placementType = adResponse.placement.type

                    val count = metadataRepository.autoReloadCount() + 1
                    cache["io.privonor.wave.AUTO_RELOAD_COUNT_KEY"] = count
                    metadataRepository.sharedPrefRepository.put("io.privonor.wave.AUTO_RELOAD_COUNT_KEY", count)
                    // There is no observer here, so the result only reaches listeners already
                    // waiting in the placement's holder.
                    loadAd(placementId, placementType, null)
                }
            }
        }

        /**
         * Runs on the executor. Every path ends in one dispatchLoadResult call, either here or
         * later from the adapter through LoadResultHandler, which is what frees the placement's
         * holder.
         */
        private fun PrivonorAdManager.loadAdInBackground(
            placementId: String,
            placementType: PlacementType,
        ) {
            // This observer ends a load. It removes the holder keyed by the result's placement id,
            // clears consumed so a new load can start, and calls every listener. A result whose id
            // has no holder is dropped.
            val observer = object : PrivonorLoadAdObserver {
                override fun onComplete(result: PrivonorResults<String>) {
                    when (result) {
                        is PrivonorResults.Fail -> {
                            Logger.logInfo("AdHandler#onComplete: ")
                            adHolders.remove(result.result)?.run {
                                consumed.set(false)
                                listeners.forEach { privonorAdListener ->
                                    privonorAdListener.onError(result.exception)
                                }
                            }
                        }

                        is PrivonorResults.Success -> {
                            adHolders.remove(result.result)?.run {
                                consumed.set(false)
                                listeners.forEach { privonorAdListener ->
                                    privonorAdListener.onComplete(this.placementId)
                                }
                            }
                        }
                    }
                }
            }

            scheduleBillingRefresh()

            // A cached ad that is still ready ends the load as Success with no network request.
            if (isAdReady(placementId, placementType)) {
                dispatchLoadResult(
                    result = PrivonorResults.Success(placementId),
                    observer = observer
                )
            } else {
                try {
                    // requestAd is called synchronously. An exception from it or from the checks
                    // below ends in the catch as a Fail.
                    val cacheableAdResponse = adRepository.requestAd(placementId, null).run {
                        CacheableAdResponse(
                            placementId = placementId,
                            requestId = request_id,
                            adResponse = this,
                            createdAt = System.currentTimeMillis()
                        )
                    }

                    // The response carries the placement's real type. A mismatch with the
                    // requested type fails the load and is reported, and the ad is neither cached
                    // nor registered.
                    if (placementType != cacheableAdResponse.adResponse.placement.type) {
                        PrivonorException("wrong placementId(${placementId}) request for ${cacheableAdResponse.adResponse.placement.type}").run {
                            sentryReport.reportError(
                                "INVALID_LOAD_AD_PLACEMENT",
                                this,
                                response = cacheableAdResponse.adResponse
                            )
                            dispatchLoadResult(
                                result = PrivonorResults.Fail(placementId, this),
                                observer = observer
                            )
                        }

                    } else if (when (cacheableAdResponse.adResponse.getAdvancedBidding()) {
                            // Each network listed needs its own identifiers in the response. A
                            // MINTEGRAL bid, for example, needs a non-empty placement_id and
                            // unit_id, while kinds not listed always pass. The whole when is
                            // negated, so this branch runs when the parameters are missing.
                            AdvancedBidding.MINTEGRAL -> {
                                val placement = cacheableAdResponse.adResponse.mintegral
                                placement != null &&
                                        placement.placement_id.isNotEmpty() &&
                                        placement.unit_id.isNotEmpty()
                            }

                            AdvancedBidding.VUNGLE -> {
                                val placement = cacheableAdResponse.adResponse.vungle
                                placement != null && placement.placement_id.isNotEmpty()
                            }

                            AdvancedBidding.META -> {
                                val placement = cacheableAdResponse.adResponse.meta
                                placement != null && placement.placement_id.isNotEmpty()
                            }

                            AdvancedBidding.PANGLE -> {
                                val placement = cacheableAdResponse.adResponse.pangle
                                placement != null && placement.placement_id.isNotEmpty()
                            }

                            else -> true
                        }.not()
                    ) {
                        PrivonorException("missing advanced bidding parameters for (${cacheableAdResponse.adResponse.getAdvancedBidding()})").run {
                            sentryReport.reportError(
                                "MISSING_ADVANCED_BIDDING_PLACEMENT",
                                this,
                                response = cacheableAdResponse.adResponse
                            )

                            dispatchLoadResult(
                                result = PrivonorResults.Fail(placementId, this),
                                observer = observer
                            )
                        }

                    } else {
                        // The session, user and device ids in this log come from
                        // metadataRepository, not from the response.
                        Logger.logInfo("\nReceived ad: " +
                                "\nRequestID = ${cacheableAdResponse.adResponse.request_id}, " +
                                "\nPlacementID = ${cacheableAdResponse.adResponse.placement.id}, " +
                                "\nSessionID = ${metadataRepository.getSession().id}, " +
                                "\nUserID = ${metadataRepository.getUser().id}, " +
                                "\nExternalUserID = ${metadataRepository.getUser().ext?.external_user_id}, " +
                                "\nDeviceID = ${metadataRepository.getDevice().ifa}, " +
                                "\nAuctionID = ${cacheableAdResponse.adResponse.bid_response.id}, " +
                                "\nCampaignID = ${cacheableAdResponse.adResponse.bid_response.cid}, " +
                                "\nCreativeID = ${cacheableAdResponse.adResponse.bid_response.crid}" + "\n")
                        Logger.logInfo("\nBidder: " + cacheableAdResponse.adResponse.bid_response.bidder.name + "\n")

                        // Success is not dispatched here. The adapter reports later through
                        // LoadResultHandler, which is given this manager and the observer.
                        adapterFactory.getAdapter(cacheableAdResponse.adResponse.getAdvancedBidding()).registerCallback(
                            cacheableAdResponse = cacheableAdResponse,
                            callback = LoadResultHandler(this, observer)
                        )
                    }
                } catch (e: Exception) {
                    // Any failure is reported with the placement id and type, and the observer
                    // gets a Fail that wraps the original exception.
                    Logger.logError("sspServiceClient ${e.message}", e)
                    sentryReport.reportError(
                        "UNKNOWN_LOAD_AD_ERROR",
                        e,
                        null,
                        mapOf(
                            "placement.id" to placementId,
                            "placement.type" to placementType.name,
                        )
                    )
                    dispatchLoadResult(
                        result = PrivonorResults.Fail(placementId, PrivonorException("Error Loading Ad", e)),
                        observer = observer
                    )
                }
            }
        }

        /**
         * mockedMraidPath names a raw resource, which is read into a string and used as the bid
         * markup.
         */
        private fun PrivonorAdManager.loadMockAdInBackground(
            context: Context,
            mockedMraidPath: String,
            placementId: String,
            observer: PrivonorAdObserver?,
        ) {
            val mraid = context.resources.getIdentifier(mockedMraidPath, "raw", context.packageName).let { id ->
                context.resources.openRawResource(id).use {
                    val size = it.available()
                    val buffer = ByteArray(size)
                    it.read(buffer)
                    String(buffer)
                }
            }

            // Stores a fixed external user id, replacing any id set earlier.
            setExternalUserId("Mraid_externalUserId")

            // The mock is a fixed bid from the privonor bidder with a 3600-second expiry and empty
            // billing bytes. It is served as a rewardless video interstitial placement with a 5.5
            // "Points" reward entry.
            val mockCacheableAdResponse = BidResponse(
                id = "mockedID",
                adm = mraid,
                api = APIFramework.MRAID_2,
                exp = 3600,
                bid_id = "bidID",
                imp_id = "imp_id",
                bidder = AdvancedBidding.PRIVONOR.let { bidding ->
                    BidderInfo(
                        name = bidding.name,
                        advanced_bidding = bidding
                    )
                },
                billing = AuctionBillingEncrypted(block = ByteString.EMPTY, iv = ByteString.EMPTY, ep = ByteString.EMPTY),
            ).run {
                RequestAdResponse(
                    request_id = "mockedRequestId",
                    placement = Placement(placementId, PlacementType.VIDEO_INTERSTITIAL, reward = Reward(5.5f, "Points")),
                    bid_response = this,
                )
            }.run {
                CacheableAdResponse(
                    placementId = placementId,
                    requestId = "mockedRequestId",
                    adResponse = this,
                    createdAt = System.currentTimeMillis()
                )
            }

            // The mock always goes through the privonor adapter, and its results are bridged to the
            // given observer on the main thread.
            adapterFactory.getAdapter(AdvancedBidding.PRIVONOR).registerCallback(
                cacheableAdResponse = mockCacheableAdResponse,
            ) { _, result ->
                val adapter = AdLoadObserverAdapter(observer)
                // On success the ad is saved with saveAd before Success is dispatched, so it is
                // already cached when the observer runs. A Fail passes on the placement id only if
                // the result holds an ad.
                when (result) {
                    is PrivonorResults.Fail -> dispatchLoadResult(
                        result = PrivonorResults.Fail(result.result?.placementId, result.exception),
                        observer = adapter
                    )
                    is PrivonorResults.Success -> { metadataRepository.saveAd(result.result); dispatchLoadResult(result = PrivonorResults.Success(result.result.placementId), observer = adapter) }
                }
            }
        }
    }
}
