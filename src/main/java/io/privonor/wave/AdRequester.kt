/*
 * Builds and sends one ad request for a placement to the SSP service. requestAd gathers user, app,
 * device and banner data, user-acquisition parameters, consent and per-network bidding extras into
 * a RequestAdRequest. It starts the debug logging on another thread, then hands the request to a
 * retry executor and returns that executor's response. Missing acquisition data or consent is only
 * logged, and the request still goes out with those fields null. Each network extra is included
 * only when its adapter is available and it yields non-empty identifiers.
 */
package io.privonor.wave

import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.facebook.ads.BidderTokenProvider
import com.mbridge.msdk.mbbid.out.BidManager
import com.vungle.warren.Vungle
import io.privonor.wave.api.ext.adapter.meta.v1.MetaRequestAdExt
import io.privonor.wave.api.ext.adapter.mintegral.v1.MintegralRequestAdExt
import io.privonor.wave.api.ext.adapter.mintegral.v1.Orientation
import io.privonor.wave.api.ext.adapter.pangle.v1.NetworkIds
import io.privonor.wave.api.ext.adapter.pangle.v1.PangleRequestAdExt
import io.privonor.wave.api.ext.adapter.vungle.v1.VungleRequestAdExt
import io.privonor.wave.api.shared.timestamp.v1.Timestamp
import io.privonor.wave.api.shared.ua.v1.UA
import io.privonor.wave.api.shared.user.v1.User
import io.privonor.wave.api.shared.wrapper.v1.Wrapper
import io.privonor.wave.api.ssp.service.v1.Banner
import io.privonor.wave.api.ssp.service.v1.BidRequest
import io.privonor.wave.api.ssp.service.v1.Consent
import io.privonor.wave.api.ssp.service.v1.RequestAdExt
import io.privonor.wave.api.ssp.service.v1.RequestAdRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.ssp.service.v1.SSPServiceClient
import io.privonor.wave.api.third_party.iab.openrtb.v2.BidRequest.Device
import io.privonor.wave.sdk.PrivonorBannerConfig
import io.privonor.wave.sdk.UserAcquisitionParameters
import io.privonor.wave.sdk.adapter.PrivonorAdaptersType
import java.io.IOException
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID

/**
 * The executor only carries the request logging off the calling thread. The network call itself
 * runs through retryExecutor on the caller's thread.
 */
internal class AdRequester(
    private val executor: ExecutorManager,
    private val sspServiceClient: SSPServiceClient,
    private val metadataRepository: MetadataRepository,
    private val wrapperRepository: WrapperPreferences,
    private val tcfRepository: ConsentManager,
    private val retryExecutor: RetryExecutor,
) {

    /**
     * An empty placementId throws PrivonorException before any metadata is read or any network call
     * is made; errors from the network call itself reach the caller unchanged.
     */
    @Throws(PrivonorException::class, IOException::class)
    fun requestAd(placementId: String, config: PrivonorBannerConfig?): RequestAdResponse =
        if (placementId.isNotEmpty()) {
            // The user is read before the advertising id refresh below. Only the device is read
            // after it.
            val user = metadataRepository.getUser()
            // Refresh the advertising id in memory and in storage before building the device
            with(metadataRepository) {
                val advertisingId = fetchAdvertisingId()
                // On a null or empty id, neither the cache nor storage changes, so getDevice sees
                // whatever id was stored earlier.
                if (advertisingId.isNullOrEmpty()) {
                    Logger.logWarning("Unable to refresh GAID")
                } else {
                    MetadataRepository.cache["io.privonor.wave.GOOGLE_ADVERTISER_ID"] = advertisingId
                    sharedPrefRepository.put("io.privonor.wave.GOOGLE_ADVERTISER_ID", advertisingId)
                }
            }
            val device = metadataRepository.getDevice()
            // A null config leaves banner null, so the request then carries no width or height.
            val banner = config?.let {
                Banner(
                    w = it.bannerSize.width,
                    h = it.bannerSize.height
                )
            }
            val bidRequest = BidRequest(
                app = metadataRepository.getAppInfo(),
                device = device,
                user = user,
                banner = banner
            )

            // Parameters set at runtime win; otherwise fall back to the stored ones
            val userAcquisitionInfo: UserAcquisitionParameters? =
                MetadataRepository.cache["io.privonor.wave.UA_PARAMETERS_OBJECT"] as? UserAcquisitionParameters
                    ?: with(metadataRepository.sharedPrefRepository) {
                        // The stored fallback reads four separate keys. Missing strings come back
                        // null and a missing install time comes back 0.
                        val channel = getPrefs()
                            .getString("io.privonor.wave.UA_PARAMETERS_CHANNEL", null)
                        val network = getPrefs()
                            .getString("io.privonor.wave.UA_PARAMETERS_NETWORK", null)
                        val subId = getPrefs()
                            .getString("io.privonor.wave.UA_PARAMETERS_SUBID", null)
                        val installedAt = getPrefs()
                            .getLong("io.privonor.wave.UA_PARAMETERS_INSTALLEDAT", 0L)
                        // No object is built only when every string is null or empty and the time
                        // is exactly 0. For example, a stored channel alone still produces
                        // parameters with a null network, subId and date.
                        if (channel.isNullOrEmpty() && network.isNullOrEmpty() && subId.isNullOrEmpty() && installedAt == 0L) {
                            null
                        } else {
                            // An install time of 0 or below becomes a null Date. A negative stored
                            // value therefore passes the check above yet still yields no date.
                            UserAcquisitionParameters(network, channel, subId, installedAt.takeIf { it > 0L }?.let { Date(it) })
                        }
                    }
            // Null channel and network are sent as empty strings, while subId is passed through as
            // it is, null included.
            val userAcquisition = userAcquisitionInfo?.let {
                UA(
                    channel = it.channel ?: "",
                    network = it.network ?: "",
                    sub_id = it.subId,
                    installed_at = Timestamp(
                        time = it.installedAtMilli,
                        // Time zone offset at install time, 0 when the install time is unknown
                        tz_offset = if (it.installedAtMilli <= 0L) 0 else GregorianCalendar.getInstance().timeZone.getOffset(it.installedAtMilli)
                    )
                )
            }

            // A missing UA is only reported: no exception is thrown here, and the request is sent
            // with ua null.
            if (userAcquisition == null) {
                val exception = IllegalArgumentException("User Acquistion is not provided")
                Logger.logError(
                    """
        Please make sure you call PrivonorWave.setUAParameters(UserAcquisitionParameters)
        and provide the following parameters
            Network: String,
            channel: String,
            subId: String,
            installedAt: Date
        Contact Your Contoso Representative for more info
    """,
                    exception
                )
            }

            // Consent exists only when a TC string is stored. tcf_applies may still be null when
            // readTcfModel yields no model.
            val consent = tcfRepository.pref.tcString?.let { tcfString ->
                Consent(
                    tcf_string = tcfString,
                    tcf_applies = tcfRepository.readTcfModel()?.tcf?.tcf_applies,
                    purpose_consents = tcfRepository.pref.vendorConsentsMap(),
                )
            }.also {
                // As with UA, missing consent is logged and the request continues with consent
                // null.
                if (it == null) {
                    val exception = IllegalArgumentException("User consent not provided")
                    Logger.logError(
                        """
        Please make sure your app received the user's consent on using device data.
        To know more, check the openConsentScreen and hasUserConsent methods.
    """,
                        exception
                    )
                }
            }

            // A fresh id is made on every requestAd call.
            val requestId = UUID.randomUUID().toString()
            val sdk = metadataRepository.getSdk()
            val session = metadataRepository.getSession()

            val mintegralExt = with(metadataRepository) {
                if (adapterManager.isAdapterAvailable(PrivonorAdaptersType.MINTEGRAL)) {
                    val adapter = adapterManager.getAdapter(PrivonorAdaptersType.MINTEGRAL) as MintegralAdapter
                    // The buyer uid and app id are read only while the adapter is both loaded and
                    // available; otherwise both stay null.
                    val buyerUid = if (adapter.loaded.get() && adapter.available.get()) {
                        BidManager.getBuyerUid(adapter.app)
                    } else {
                        null
                    }
                    val appId = if (adapter.loaded.get() && adapter.available.get()) {
                        adapter.adInstance?.appId
                    } else {
                        null
                    }
                    // Both values must be non-empty, or no Mintegral extra is sent. Orientation is
                    // always PORTRAIT here.
                    if (!buyerUid.isNullOrEmpty() && !appId.isNullOrEmpty()) {
                        MintegralRequestAdExt(buyerUid, Orientation.PORTRAIT, "1.1.2", app_id = appId)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            val vungleExt = with(metadataRepository) {
                if (adapterManager.isAdapterAvailable(PrivonorAdaptersType.VUNGLE)) {
                    val adapter = adapterManager.getAdapter(PrivonorAdaptersType.VUNGLE) as VungleAdapter
                    // The Vungle token is fetched whenever the adapter is available, without
                    // checking any loaded state.
                    val availableBidTokens: String? = Vungle.getAvailableBidTokens(adapter.app)
                    val adapterInfo = adapter.adInstance
                    // An ext is built only with a non-empty app id and a non-empty token.
                    if (adapterInfo != null && adapterInfo.appId.isNotEmpty() && !availableBidTokens.isNullOrEmpty()) {
                        VungleRequestAdExt(adapterInfo.appId, bid_token = availableBidTokens)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            val metaExt = with(metadataRepository) {
                if (adapterManager.isAdapterAvailable(PrivonorAdaptersType.META)) {
                    val adapter = adapterManager.getAdapter(PrivonorAdaptersType.META) as MetaAdapter
                    // The Meta bidder token is taken from the adapter's applicationContext, and
                    // the app id from its adInstance.
                    val bidderToken: String? = BidderTokenProvider.getBidderToken(adapter.applicationContext)
                    val appId = adapter.adInstance?.appId
                    if (!bidderToken.isNullOrEmpty() && !appId.isNullOrEmpty()) {
                        MetaRequestAdExt(bidderToken, appId)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            val pangleExt = with(metadataRepository) {
                val adapterInfo = if (adapterManager.isAdapterAvailable(PrivonorAdaptersType.PANGLE)) {
                    (adapterManager.getAdapter(PrivonorAdaptersType.PANGLE) as PangleAdapter).adInstance
                } else {
                    null
                }
                // The Pangle token is requested only once adapter info exists.
                val biddingToken: String? = if (adapterInfo != null) PAGSdk.getBiddingToken() else null
                // Unlike the other networks, only null is rejected here, so an empty token string
                // would still be sent.
                if (adapterInfo != null && biddingToken != null) {
                    PangleRequestAdExt(NetworkIds(adapterInfo.appId), biddingToken)
                } else {
                    null
                }
            }
            // Each network slot is null on its own. For example, only Vungle succeeding gives
            // RequestAdExt(null, vungleExt, null, null).
            val requestAdExt = RequestAdExt(mintegralExt, vungleExt, metaExt, pangleExt)

            // The pair's first value is the wrapper name and its second is the wrapper version.
            val wrapper = Wrapper(
                network_wrapper_name = wrapperRepository.wrapperProperty.first,
                native_network_wrapper_version = wrapperRepository.wrapperProperty.second
            )
            val requestAdRequest = RequestAdRequest(
                bid_request = bidRequest,
                sdk = sdk,
                session = session,
                placement_config_id = placementId,
                request_id = requestId,
                ext = requestAdExt,
                ua = userAcquisition,
                wrapper = wrapper,
                consent = consent
            )
            // Logging is queued on the default thread mode, so it does not delay the network call
            // below.
            requestAdRequest.logRequestAsync(user, device)

            // The retry model wraps this single request object, so every attempt carries the same
            // request_id and placement.
            val retryModel: RetryingGrpcCall<RequestAdRequest, RequestAdResponse> = RetryingRequest(requestAdRequest)
            Logger.logInfo(
                "GrpcRetriableNetworkCall#callServiceWithRetry: " +
                        "${retryModel.request::class.qualifiedName} retry: ${retryModel.retryCount}"
            )
            // The response, or any exception the retry executor lets through, is the result of
            // requestAd.
            retryExecutor.executeWithRetry(retryModel)
        } else {
            throw PrivonorException("Placement Id is missing")
        }

    /**
     * The logging extension reads the request's own fields, plus the user and device passed in, on
     * the executor's thread. The session id is fetched again from metadataRepository at log time.
     */
    private fun RequestAdRequest.logRequestAsync(user: User, device: Device) {
        executor.executeOn(ThreadMode.Default) {
            Logger.logDebug(
                "\nRequesting ad: \n" +
                        "RequestID = $request_id, \n" +
                        "PlacementID = $placement_config_id, \n" +
                        "SessionID = ${metadataRepository.getSession().id}, \n" +
                        "UserID = ${user.id}, \n" +
                        "ExternalUserID = ${user.ext?.external_user_id}, \n" +
                        "DeviceID = ${device.ifa}" + "\n"
            )
            // Each adapter extra prints as null when it was left out of the request.
            Logger.logInfo(
                "\n" + "adapters:" + "\n" +
                        "Mintegral = ${ext?.mintegral_ext}" + "\n" +
                        "vungle = ${ext?.vungle_ext}" + "\n" +
                        "Meta = ${ext?.meta_ext}" + "\n" +
                        "Pangle = ${ext?.pangle_ext}" + "\n"
            )
            // The banner line is logged only when a banner size was set.
            bid_request.banner?.let {
                Logger.logInfo("\nBanner: size<W,H> = ${it.w}x${it.h}")
            }
            Logger.logInfo("\nWrapper: $wrapper")
            Logger.logInfo("\nUA: $ua")
            // Consent is printed from the bid request's user extension, not from the consent field
            // set on RequestAdRequest.
            Logger.logInfo("\nConsent: ${bid_request.user?.ext?.consent}" + "\n")
        }

    }

    /**
     * An inner class, so its grpcCall lambda can reach the enclosing sspServiceClient and return
     * its RequestAd() call for the retry machinery.
     */
    inner class RetryingRequest(request: RequestAdRequest) :
        RetryingGrpcCall<RequestAdRequest, RequestAdResponse>(request,
            grpcCall = {
                sspServiceClient.RequestAd()
            })
}
