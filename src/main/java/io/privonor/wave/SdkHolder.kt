/*
 * Wires the SDK's repositories, network clients and ad engines into one graph that resolves itself
 * on demand. Reading a top-level member such as adManager builds its dependencies in turn, down to
 * the preferences file and the manifest meta-data, so a first read can do I/O and build many
 * objects. Each `by lazy` uses Kotlin's default synchronized mode, so concurrent first reads build
 * an object once. Billing, event tracking and S2S each get their own UniqueAdRegistry instance, so
 * their in-flight sets stay separate.
 */
package io.privonor.wave

import android.app.Application
import com.squareup.wire.GrpcClient
import io.privonor.wave.api.billing_tracker.service.v1.BillingTrackerServiceClient
import io.privonor.wave.api.config.service.v1.ConfigServiceClient
import io.privonor.wave.api.event_tracker.service.v1.EventTrackerServiceClient
import io.privonor.wave.api.s2s_wrapper.service.v1.S2SWrapperServiceClient
import io.privonor.wave.api.ssp.service.v1.SSPServiceClient
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * Holds the SDK's shared objects. [initialize] stores the application once; every other member is
 * built on first use from it, so none may be read before [initialize] except [adapterFactory],
 * [activityLifecycleCallbacks] and [taskExecutors].
 */
internal object SdkHolder {

    /**
     * Only initialize writes this, because of the private setter; reading it earlier throws
     * UninitializedPropertyAccessException, and so does reading any lazy member below that needs
     * it.
     */
    lateinit var application: Application
        private set

    /**
     * Checks the lateinit backing field without reading it, so it never throws; error paths
     * elsewhere use it to choose between reporting and logging a hint.
     */
    fun isInitialized() = this::application.isInitialized

    /**
     * Later calls keep the application of the first one.
     */
    @Synchronized
    fun initialize(application: Application) {
        // The check runs inside the @Synchronized method, so two racing first calls cannot both
        // write; the loser keeps the winner's application.
        if (!isInitialized()) {
            this.application = application
        }
    }

    /**
     * Exposed as a Lazy rather than delegated, so callers can test isInitialized() without forcing
     * it; bannerManager forces it through .value.
     */
    val activityLifecycleCallbacks: Lazy<ActivityLifecycleDispatcher> = lazy { ActivityLifecycleDispatcher() }

    /**
     * A getter with no cached field: each read calls ExecutorManager.getInstance() again.
     */
    val taskExecutors: ExecutorManager get() = ExecutorManager.getInstance()

    /** Built without the application, because setAdapter stores adapters before initialize. */
    val adapterFactory: AdapterFactory by lazy { AdapterFactory() }

    val sharedPrefRepository by lazy { SharedPrefRepository(application) }

    val appMetadataReader by lazy { AppMetadataReader(application, sharedPrefRepository) }

    val userIdRepository by lazy { UserIdRepository(sharedPrefRepository) }

    val wrapperPreferences by lazy { WrapperPreferences(sharedPrefRepository, taskExecutors) }

    val metadataRepository by lazy {
        MetadataRepository(application, sharedPrefRepository, appMetadataReader, userIdRepository, adapterFactory)
    }

    val notifyRepository by lazy { NotifyRepository(taskExecutors) }

    val retryExecutor by lazy { RetryExecutor(taskExecutors) }

    /**
     * The one OkHttp client: every request carries the SDK headers, and compressed answers are
     * unpacked.
     */
    private val okHttp by lazy {
        // OkHttp runs application interceptors in the order added, so the header interceptor sees
        // each request first and the decompression interceptor sees each response first. Building
        // this client forces metadataRepository and therefore needs the application.
        OkHttpClient.Builder()
            .addInterceptor(SdkHeadersInterceptor(metadataRepository, true))
            .addInterceptor(DecompressionInterceptor())
            .build()
    }

    val httpClient by lazy { HttpClient(okHttp) }

    /**
     * The base address of the five services, from the host's manifest meta-data. An http://
     * address is spoken to with HTTP/2 without TLS (prior knowledge).
     */
    private val grpcClient by lazy {
        // A missing key throws on the first read of any service client. Because a throwing lazy
        // initializer caches nothing, the next read tries again.
        val apiUrl = appMetadataReader.getMetaDataString("io.privonor.wave.api.url")
            ?: throw PrivonorException("Missing meta-data io.privonor.wave.api.url")
        GrpcClient.Builder()
            .client(
                if (apiUrl.startsWith("http:")) {
                    // newBuilder keeps the interceptors and connection pool but replaces the
                    // protocol list; OkHttp requires H2_PRIOR_KNOWLEDGE to be the only entry. The
                    // prefix test is case-sensitive, so a base starting with "HTTP:" takes the
                    // else branch.
                    okHttp.newBuilder().protocols(listOf(Protocol.H2_PRIOR_KNOWLEDGE)).build()
                } else {
                    okHttp
                }
            )
            .baseUrl(apiUrl)
            .build()
    }

    /**
     * All five service clients share this one GrpcClient and its OkHttp client.
     */
    val sspServiceClient by lazy { grpcClient.create(SSPServiceClient::class) }

    val configServiceClient by lazy { grpcClient.create(ConfigServiceClient::class) }

    val billingTrackerServiceClient by lazy { grpcClient.create(BillingTrackerServiceClient::class) }

    val eventTrackerServiceClient by lazy { grpcClient.create(EventTrackerServiceClient::class) }

    val s2sWrapperServiceClient by lazy { grpcClient.create(S2SWrapperServiceClient::class) }

    val sentryReporter by lazy {
        SentryReporter(
            application, metadataRepository, userIdRepository, DeviceUtil(), taskExecutors, httpClient,
            sharedPrefRepository
        )
    }

    /**
     * ConsentManager gets its own ConsentPreferences, created here rather than shared through this
     * object.
     */
    val consentManager by lazy {
        ConsentManager(application, configServiceClient, ConsentPreferences(application), httpClient, sentryReporter)
    }

    val billingRepository by lazy {
        BillingNotifier(
            metadataRepository, httpClient, billingTrackerServiceClient, sentryReporter, retryExecutor,
            sharedPrefRepository, taskExecutors, UniqueAdRegistry(sharedPrefRepository)
        )
    }

    val eventTrackingRepository by lazy {
        EventTrackingRepository(
            eventTrackerServiceClient, httpClient, taskExecutors, metadataRepository,
            UniqueAdRegistry(sharedPrefRepository)
        )
    }

    val s2sRepository by lazy {
        S2SRepository(s2sWrapperServiceClient, metadataRepository, sentryReporter, UniqueAdRegistry(sharedPrefRepository))
    }

    /**
     * The same AdRequester instance serves bannerManager and adManager, so both share one retry
     * executor and one consent manager.
     */
    val adRequester by lazy {
        AdRequester(taskExecutors, sspServiceClient, metadataRepository, wrapperPreferences, consentManager, retryExecutor)
    }

    /**
     * Shared by bannerEngine and bannerManager, so both work on the same view handler.
     */
    val bannerViewHandler by lazy { BannerViewHandler(taskExecutors) }

    val mraidEngine by lazy { MraidEngine(application, taskExecutors) }

    val vastLoader by lazy { VastLoader(MediaFilePicker(application)) }

    /**
     * The AdResponseTracker is created only here, so it exists only once bannerEngine is first
     * read.
     */
    val bannerEngine by lazy {
        BannerManager(
            application, taskExecutors, bannerViewHandler, sentryReporter,
            bannerAction = AdResponseTracker(
                s2sRepository, billingRepository, eventTrackingRepository, notifyRepository, metadataRepository
            )
        )
    }

    val bannerManager by lazy {
        BannerAdHandler(
            adRequester, metadataRepository, notifyRepository, adapterFactory, sentryReporter, taskExecutors,
            bannerViewHandler, eventTrackingRepository, activityLifecycleCallbacks.value
        )
    }

    val adManager by lazy {
        PrivonorAdManager(
            application, taskExecutors, adRequester, metadataRepository, notifyRepository, adapterFactory,
            sentryReporter, billingRepository, consentManager
        )
    }
}
