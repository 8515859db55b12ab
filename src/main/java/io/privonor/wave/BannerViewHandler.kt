/*
 * Keeps one banner record per placement id in a concurrent map and moves that record's views
 * between states on the main thread. Entries come from registerBanner or attachBannerView, which
 * build or accept a container. attachBannerView sets the ad view, and handleAdapterBannerView
 * places it into the container. Visibility is held as a stored state and copied onto the views by
 * applyVisibilityAsync, which both showBanner and handleAdapterBannerView call. Several calls
 * submit work to the main thread and then block the caller for up to 3,000 ms while it runs, and
 * removeBannerAsync clears an entry, keeping it only when its container is a PrivonorBannerLayout.
 */
package io.privonor.wave

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.banner.ui.PrivonorBannerLayout
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal class BannerViewHandler(private val executor: ExecutorManager) {
    /**
     * Keyed by placement id; the map is created on first use.
     */
    private val bannerViewMap by lazy { ConcurrentHashMap<String, BannerViewHolder>() }

    internal fun updateRefreshInterval(cacheableAdResponse: CacheableAdResponse) {
        // Only acts when the response carries a refresh rate and the placement already has an
        // entry; the value is stored as a Long without unit conversion.
        cacheableAdResponse.adResponse.banner_refresh_rate_seconds?.let {
            val interval = it.toLong()
            bannerViewMap[cacheableAdResponse.placementId]?.refreshInterval = interval
        }
    }

    fun getEntry(placementId: String) = bannerViewMap[placementId]

    internal fun handleAdapterBannerView(placementId: String) {
        Logger.logDebug("BannerViewHandler#handleAdapterBannerView: handling banner for: $placementId")

        val bannerViewHolder = bannerViewMap[placementId]
        // Needs both a registered entry and an attached ad view; otherwise nothing is moved.
        if (bannerViewHolder?.bannerView == null) {
            Logger.logWarning("The banner view is not attached/set")
            return
        }

        // Clears whatever the container held before, so only this ad view stays inside it.
        bannerViewHolder.bannerContainer.removeAllViews()
        bannerViewHolder.bannerView?.let { bannerView ->
            val bannerContainer = bannerViewHolder.bannerContainer
            (bannerView.parent as? ViewGroup)?.removeView(bannerView)
            bannerContainer.addView(bannerView)
        }
        // Pushes the stored visibility state onto the view and container before the layout is
        // adjusted; this waits on the main thread.
        applyVisibilityAsync(placementId)

        bannerViewMap[placementId]?.let { entry ->
            try {
                // Existing layout params are kept; only a view without params gets new FrameLayout
                // params sized from the config's banner width and height through
                // DimensionConverter.dpToPx.
                entry.bannerView?.let { view ->
                    val layoutParams = view.layoutParams
                        ?: FrameLayout.LayoutParams(
                            DimensionConverter.dpToPx(entry.config.bannerSize.width.toFloat()),
                            DimensionConverter.dpToPx(entry.config.bannerSize.height.toFloat())
                        )

                    (layoutParams as? FrameLayout.LayoutParams)?.apply {
                        // Gravity is set only when the params are FrameLayout params, whether they
                        // already existed or were just created.
                        gravity = entry.config.bannerPosition.toGravity()
                    }

                    view.layoutParams = layoutParams
                }
            } catch (e: Exception) {
                // Failures are logged here, and are reported through sentryReporter only once the
                // SDK holder is initialized.
                Logger.logWarning("tryOptional WARNING", e)
                if (SdkHolder.isInitialized()) {
                    SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
                } else {
                    Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
                }
            }
        }
    }

    fun isActivityAttached(placementId: String): Boolean {
        // True only while the weakly held host activity has not been cleared or collected.
        return bannerViewMap[placementId]?.bannerHostActivity?.get() != null
    }

    fun isRefreshStoppedByPub(placementId: String): Boolean {
        return bannerViewMap[placementId]?.refreshStoppedByPub ?: false
    }

    fun isDisplayed(placementId: String): Boolean {
        val holder = bannerViewMap[placementId]
        // Needs an ad view and a host activity that is still referenced.
        return holder?.bannerView != null && isActivityAttached(placementId)
    }

    fun isVisible(placementId: String): Boolean {
        val holder = bannerViewMap[placementId]
        // Reads the stored visibility state, not the view's current visibility.
        return holder?.bannerView != null && holder.bannerVisibilityState == View.VISIBLE
    }

    internal fun removeBannerAsync(placementId: String) {
        // An unknown placement returns at once, without touching the main thread.
        if (!bannerViewMap.containsKey(placementId)) return
        // Runs on the main thread and blocks the caller for up to 3,000 ms while it finishes.
        executor.submitToMainThread {
            bannerViewMap[placementId]?.apply {
                bannerContainer?.removeAllViews()
                bannerView = null
                bannerVisibilityState = View.GONE
                refreshStoppedByPub = false
                // Clearing drops the reference, so isActivityAttached returns false afterwards.
                bannerHostActivity?.clear()
            }

            // An PrivonorBannerLayout entry stays in the map in its cleared state. Any other entry is
            // removed.
            if (bannerViewMap[placementId]?.bannerContainer !is PrivonorBannerLayout) {
                bannerViewMap.remove(placementId)
            }
        }.get(3_000L, TimeUnit.MILLISECONDS)
    }

    fun applyVisibilityAsync(placementId: String) {
        executor.submitToMainThread {
            try {
                bannerViewMap[placementId]?.run {
                    // The stored state is copied onto both the ad view and its container, so the
                    // two show or hide together.
                    bannerView?.visibility = bannerVisibilityState
                    bannerContainer.visibility = bannerVisibilityState
                }
            } catch (e: Exception) {
                Logger.logWarning("tryOptional WARNING", e)
                if (SdkHolder.isInitialized()) {
                    SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
                } else {
                    Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
                }
            }
        }.get(3_000L, TimeUnit.MILLISECONDS)
    }

    fun getBannersForActivity(activity: Activity): MutableList<BannerViewHolder> =
        bannerViewMap.values
            .filter { it.bannerHostActivity?.get() == activity }
            .toMutableList()

    fun getBannerSize(placementId: String) = bannerViewMap[placementId]?.config?.bannerSize

    fun createBannerContainer(activity: Activity?): FrameLayout {
        // A null activity fails with AdapterException code MISSING_BANNER_ACTIVITY, since the
        // container needs a context to be built and a content view to join.
        if (activity == null) {
            throw AdapterException(
                "Trying to create Banner view container and activity is null",
                errCode = "MISSING_BANNER_ACTIVITY"
            )
        }
        return FrameLayout(activity).apply {
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.VISIBLE
            // The container is layered over the activity's content at full width and height.
            addContainerToActivity(activity, this)
        }
    }

    fun addContainerToActivity(activity: Activity?, frameLayout: FrameLayout) {
        // An PrivonorBannerLayout is never added as activity content here.
        if (frameLayout is PrivonorBannerLayout) return
        activity?.addContentView(
            frameLayout,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * Synchronized, so concurrent show calls on this handler set and apply the state one at a
     * time; an unknown placement is ignored.
     */
    @Synchronized
    internal fun showBanner(placementId: String) {
        bannerViewMap[placementId]?.let {
            it.bannerVisibilityState = View.VISIBLE
            applyVisibilityAsync(placementId)
        }
    }

    internal fun attachBannerView(placementId: String, bannerView: View) {
        Logger.logDebug("BannerViewHandler#addBannerView: ${isMainThread()}")
        // For a new placement, the entry is built on the main thread, and its container is created
        // from the activity found through the view's context. For a known placement, only the ad
        // view is replaced, and the container and activity stay as they were.
        if (!bannerViewMap.containsKey(placementId)) {
            executor.submitToMainThread {
                val activity = bannerView.context.findActivity()
                val bannerContainer = createBannerContainer(activity)

                // Add the banner view holder to the map
                bannerViewMap[placementId] = BannerViewHolder(
                    placementId = placementId,
                    bannerContainer = bannerContainer,
                    bannerHostActivity = WeakReference(activity),
                    bannerView = bannerView
                )
            }.get(3_000L, TimeUnit.MILLISECONDS)
        } else {
            bannerViewMap[placementId]?.bannerView = bannerView
        }
    }

    internal fun registerBanner(
        activity: Activity?,
        placementId: String,
        bannerConfig: PrivonorBannerConfig,
        container: FrameLayout? = null
    ) {
        // A missing entry is created on the main thread with the given container, or with a new
        // one added to the activity.
        if (!bannerViewMap.containsKey(placementId)) {
            executor.submitToMainThread {
                bannerViewMap[placementId] = BannerViewHolder(
                    placementId = placementId,
                    bannerContainer = container ?: createBannerContainer(activity),
                    bannerHostActivity = WeakReference(activity),
                    config = bannerConfig
                )
            }.get(3_000L, TimeUnit.MILLISECONDS)
        }

        // Runs for new and existing entries alike. A repeat registration therefore replaces the
        // config and host activity, and it swaps the container only when one is passed.
        bannerViewMap[placementId]?.apply {
            config = bannerConfig
            bannerHostActivity = WeakReference(activity)
            container?.let {
                bannerContainer = it
            }
        }
    }
}
