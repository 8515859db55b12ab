/*
 * Holds which network adapters are registered and maps a bidder or adapter type to its adapter
 * instance. The lookups and the start call all go through the two getAdapter overloads. Those
 * overloads build each adapter on its first request and give that same instance every time after.
 */
package io.privonor.wave

import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.sdk.PrivonorAdapterListener
import io.privonor.wave.sdk.adapter.PrivonorAdaptersType
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the network adapters the app enabled and hands out the adapter for a bidder. The
 * constructor touches nothing else, so adapters can be stored before initialize; each adapter is
 * built from SdkHolder on first use.
 */
internal class AdapterFactory {

    /**
     * Registered adapter info by type. isAdapterAvailable counts only types present here, and
     * startAdapter passes the stored entry on, or null for a type never added.
     */
    val adapters: MutableMap<PrivonorAdaptersType, AdapterInfo> = ConcurrentHashMap()

    /**
     * Lazy, so the adapter reads SdkHolder's fields only on first access. SdkHolder must be ready
     * before the first getAdapter that reaches it. The default lazy mode builds the adapter once,
     * even under concurrent first calls.
     */
    private val metaAdapter by lazy {
        with(SdkHolder) {
            MetaAdapter(
                application, metadataRepository, billingRepository, notifyRepository, eventTrackingRepository,
                sentryReporter, bannerViewHandler
            )
        }
    }

    private val mintegralAdapter by lazy {
        with(SdkHolder) {
            MintegralAdapter(
                application, metadataRepository, billingRepository, notifyRepository, eventTrackingRepository,
                sentryReporter, bannerViewHandler, taskExecutors
            )
        }
    }

    private val pangleAdapter by lazy {
        with(SdkHolder) {
            PangleAdapter(
                application, metadataRepository, billingRepository, notifyRepository, eventTrackingRepository,
                sentryReporter, taskExecutors, bannerViewHandler
            )
        }
    }

    private val vungleAdapter by lazy {
        with(SdkHolder) {
            VungleAdapter(
                application, metadataRepository, billingRepository, notifyRepository, eventTrackingRepository,
                sentryReporter, bannerViewHandler
            )
        }
    }

    /** The in-house adapter: it serves the privonor bidder and anything that is no network. */
    private val privonorAdapter by lazy {
        with(SdkHolder) {
            DefaultAdAdapter(
                application, metadataRepository, vastLoader, notifyRepository, sentryReporter, mraidEngine,
                bannerEngine, bannerViewHandler, taskExecutors
            )
        }
    }

    /**
     * Any bidder besides the four networks, including the privonor bidder, gets the in-house
     * adapter.
     */
    fun getAdapter(bidding: AdvancedBidding): BaseAdAdapter<*> = when (bidding) {
        AdvancedBidding.META -> metaAdapter
        AdvancedBidding.MINTEGRAL -> mintegralAdapter
        AdvancedBidding.PANGLE -> pangleAdapter
        AdvancedBidding.VUNGLE -> vungleAdapter
        else -> privonorAdapter
    }

    /**
     * The when has no else, so these four branches cover every type, and this overload never
     * returns the in-house adapter.
     */
    fun getAdapter(type: PrivonorAdaptersType): BaseAdAdapter<*> = when (type) {
        PrivonorAdaptersType.META -> metaAdapter
        PrivonorAdaptersType.MINTEGRAL -> mintegralAdapter
        PrivonorAdaptersType.PANGLE -> pangleAdapter
        PrivonorAdaptersType.VUNGLE -> vungleAdapter
    }

    /**
     * Checking the map first short-circuits, so asking about an unregistered type never builds its
     * adapter.
     */
    fun isAdapterAvailable(type: PrivonorAdaptersType): Boolean =
        adapters.containsKey(type) && getAdapter(type).available.get()

    /**
     * Returns whatever the adapter's onAdInstanceChanged returns.
     */
    fun startAdapter(type: PrivonorAdaptersType, listener: PrivonorAdapterListener?) =
        getAdapter(type).onAdInstanceChanged(adapters[type], listener)
}
