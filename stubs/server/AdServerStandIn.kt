// Stand-in for the Privonor ad servers, which are not rebuilt: one program on this machine that answers what
// the SDK calls. gRPC (cleartext HTTP/2, prior knowledge) at `url`: ConfigService, SSPService, EventTrackerService,
// BillingTrackerService, S2SWrapperService. Plain HTTP/1.1 at `httpUrl` (the SDK's ordinary OkHttp client): the
// consent config file at the config_url it hands out, VAST media and companion, the install-prompt template,
// landing pages, tracking pixels and the crash-report POST. Every answer is computed from the request; the
// placements come from stubs/server/placements.properties, the consent files from stubs/server/consent/<lang>.json.
// Every decoded request is recorded so a test or the example can show what arrived.
package io.privonor.wave.standin

import com.squareup.wire.ProtoAdapter
import io.privonor.wave.api.billing_tracker.service.v1.NotifyRequest
import io.privonor.wave.api.config.service.v1.Config
import io.privonor.wave.api.config.service.v1.ConfigRequest
import io.privonor.wave.api.config.service.v1.TCF
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.ext.adapter.meta.v1.MetaPlacement
import io.privonor.wave.api.ext.adapter.mintegral.v1.MintegralPlacement
import io.privonor.wave.api.ext.adapter.pangle.v1.PanglePlacement
import io.privonor.wave.api.ext.adapter.vungle.v1.VunglePlacement
import io.privonor.wave.api.s2s_wrapper.service.v1.ClickRequest
import io.privonor.wave.api.s2s_wrapper.service.v1.ClickResponse
import io.privonor.wave.api.s2s_wrapper.service.v1.ViewRequest
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.bidding.v1.BidderInfo
import io.privonor.wave.api.shared.billing.v1.AuctionBillingEncrypted
import io.privonor.wave.api.shared.placement.v1.Placement
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.shared.reward.v1.Reward
import io.privonor.wave.api.ssp.service.v1.BidResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdRequest
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.third_party.iab.openrtb.v2.APIFramework
import io.privonor.wave.api.third_party.iab.openrtb.v2.BidExt
import io.privonor.wave.api.third_party.iab.openrtb.v2.PrivonorExt
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString.Companion.toByteString

class AdServerStandIn(private val dataDir: File = File("stubs/server")) : Closeable {

    /** One request as it arrived: gRPC path and decoded message, or HTTP method + path and body text. */
    class Received(val path: String, val headers: Headers, val message: Any) {
        override fun toString() = if (message == "") path else "$path $message"
    }

    private class Entry(
        val type: PlacementType,
        val bidder: AdvancedBidding,
        val creative: String,
        val reward: Reward?,
        val refresh: Int?,
        val expiry: Int?,
        val networkPlacement: String,
        val networkUnit: String,
    )

    private class GrpcFailure(val status: Int, message: String) : Exception(message)

    private val grpcServer = MockWebServer().apply { protocols = listOf(Protocol.H2_PRIOR_KNOWLEDGE) }
    private val httpServer = MockWebServer()
    private val placements: Map<String, Entry> = readPlacements(File(dataDir, "placements.properties"))
    private val consentLanguages: Set<String> =
        File(dataDir, "consent").listFiles { f -> f.name.endsWith(".json") }.orEmpty().map { it.nameWithoutExtension }.toSet()
    private val failures = HashMap<String, Pair<Int, Int>>()

    /** Base URL of the five gRPC services, for the manifest meta-data io.privonor.wave.api.url. */
    lateinit var url: String
        private set
    /** Base URL of the plain HTTP/1.1 side (config file, media, template, landing pages, pixels, crash reports). */
    lateinit var httpUrl: String
        private set

    /** The consent config version handed out by RequestConfig. */
    @Volatile var configVersion = 1
    /** The crash endpoint's answer: reporting on, and how long (seconds) one hash is not posted again. */
    @Volatile var crashReportsEnabled = true
    @Volatile var crashTimeoutSeconds = 60L
    /** How long RequestAd answers wait (ms), like a real network: lets the app's main thread run before the ad arrives. */
    @Volatile var adAnswerDelayMillis = 0L
    /** Own VAST answers: HTML that the companion carries beside its image (null: none), and whether the install prompt has params. */
    @Volatile var companionHtml: String? = null
    @Volatile var installPromptParams = true

    val calls: List<Received> = CopyOnWriteArrayList()
    val configRequests: List<ConfigRequest> = CopyOnWriteArrayList()
    val adRequests: List<RequestAdRequest> = CopyOnWriteArrayList()
    val adResponses: List<RequestAdResponse> = CopyOnWriteArrayList()
    val trackRequests: List<TrackRequest> = CopyOnWriteArrayList()
    val billingRequests: List<NotifyRequest> = CopyOnWriteArrayList()
    val clickRequests: List<ClickRequest> = CopyOnWriteArrayList()
    val viewRequests: List<ViewRequest> = CopyOnWriteArrayList()
    /** Crash-report POSTs; message = the JSON body. */
    val crashReports: List<Received> = CopyOnWriteArrayList()
    /** Every plain HTTP request (GET of files and pixels, crash POSTs). */
    val httpRequests: List<Received> = CopyOnWriteArrayList()

    /** Starts both servers on 127.0.0.1; the gRPC side on [grpcPort] (0: a free port). */
    fun start(grpcPort: Int = 0): AdServerStandIn {
        val loopback = InetAddress.getByName("127.0.0.1")
        for (server in listOf(grpcServer, httpServer)) {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            server.start(loopback, if (server === grpcServer) grpcPort else 0)
        }
        url = "http://127.0.0.1:${grpcServer.port}/"
        httpUrl = "http://127.0.0.1:${httpServer.port}/"
        return this
    }

    override fun close() {
        grpcServer.shutdown()
        httpServer.shutdown()
    }

    /** The next [times] calls of [path] (e.g. [BILLING_NOTIFY]) are recorded, then fail with grpc-status [status]. */
    fun failNext(path: String, status: Int = 14, times: Int = 1) {
        synchronized(failures) { failures[path] = status to times }
    }

    /** Waits until [list] holds [count] entries (or [timeoutMillis] passed) and returns it. */
    fun <T> await(list: List<T>, count: Int = 1, timeoutMillis: Long = 5_000): List<T> {
        val end = System.currentTimeMillis() + timeoutMillis
        while (list.size < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return list
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: request.path.orEmpty()
        return if (request.getHeader("content-type")?.startsWith("application/grpc") == true) grpc(path, request)
        else http(path, request)
    }

    // gRPC: one request frame (flag 1 = gzip, 4-byte length, message), one answer frame and grpc-status 0.
    private fun grpc(path: String, request: RecordedRequest): MockResponse = try {
        val body = request.body
        // Flag 1 is always read as gzip here, whatever the grpc-encoding header names; a gRPC
        // server decodes with the codec that header names.
        val compressed = body.readByte().toInt() == 1
        val bytes = body.readByteArray(body.readInt().toLong())
        val message = if (compressed) GZIPInputStream(bytes.inputStream()).readBytes() else bytes
        val answer = when (path) {
            CONFIG -> call(path, request, message, ConfigRequest.ADAPTER, configRequests) { Config.ADAPTER.encode(config(it)) }
            REQUEST_AD -> call(path, request, message, RequestAdRequest.ADAPTER, adRequests) {
                RequestAdResponse.ADAPTER.encode(requestAd(it).also { r -> (adResponses as MutableList) += r })
            }
            TRACK -> call(path, request, message, TrackRequest.ADAPTER, trackRequests) { ByteArray(0) }
            BILLING_NOTIFY -> call(path, request, message, NotifyRequest.ADAPTER, billingRequests) { ByteArray(0) }
            S2S_CLICK -> call(path, request, message, ClickRequest.ADAPTER, clickRequests) {
                ClickResponse.ADAPTER.encode(ClickResponse(url = "${httpUrl}landing?click=${encode(it.click_url)}"))
            }
            S2S_VIEW -> call(path, request, message, ViewRequest.ADAPTER, viewRequests) { ByteArray(0) }
            else -> throw GrpcFailure(12, "unknown method $path")
        }
        MockResponse().setHeader("content-type", "application/grpc")
            .setBody(Buffer().writeByte(0).writeInt(answer.size).write(answer))
            .setTrailers(headersOf("grpc-status", "0"))
            .apply { if (path == REQUEST_AD) setHeadersDelay(adAnswerDelayMillis, java.util.concurrent.TimeUnit.MILLISECONDS) }
    } catch (e: GrpcFailure) {
        // No frame; mockwebserver sends trailers only after a body, so the body is empty, not absent.
        MockResponse().setHeader("content-type", "application/grpc").setBody(Buffer())
            .setTrailers(headersOf("grpc-status", e.status.toString(), "grpc-message", e.message.orEmpty()))
    }

    private fun <Q : Any> call(
        path: String, request: RecordedRequest, bytes: ByteArray,
        adapter: ProtoAdapter<Q>, into: List<Q>, answer: (Q) -> ByteArray,
    ): ByteArray {
        val message = adapter.decode(bytes)
        (calls as MutableList) += Received(path, request.headers, message)
        (into as MutableList) += message
        synchronized(failures) {
            failures[path]?.let { (status, times) ->
                if (times > 1) failures[path] = status to times - 1 else failures.remove(path)
                throw GrpcFailure(status, "failure requested for $path")
            }
        }
        return answer(message)
    }

    private fun config(request: ConfigRequest): Config {
        val language = request.languages.map { it.lowercase() }.firstOrNull { it in consentLanguages } ?: "en"
        return Config(
            tcf = TCF(
                config_url = "${httpUrl}consent/$language.json",
                config_version = configVersion,
                config_language = language,
                publisher_country_code = "DE",
                publisher_privacy_policy_url = "${httpUrl}privacy",
                tcf_applies = true,
                purpose_one_treatment = false,
                cmp_version = 1,
            )
        )
    }

    private fun requestAd(request: RequestAdRequest): RequestAdResponse {
        val id = request.placement_config_id
        val entry = placements[id] ?: throw GrpcFailure(5, "unknown placement $id")
        val auction = UUID.randomUUID().toString()
        val own = entry.bidder == AdvancedBidding.PRIVONOR
        val banner = request.bid_request.banner.takeIf { entry.type == PlacementType.BANNER }
        val digest = MessageDigest.getInstance("SHA-256").digest(auction.toByteArray())
        val adm = when {
            entry.creative == "EMPTY" -> ""
            entry.creative == "NOFILL" -> throw GrpcFailure(5, "no fill for $id")
            !own -> "${entry.bidder.name.lowercase()}-bid:${entry.networkPlacement}:$auction"
            entry.creative == "VAST" -> vast(id, auction)
            entry.creative == "MRAID" -> mraid(id, auction)
            else -> bannerHtml(id, auction, banner?.w ?: 320, banner?.h ?: 50)
        }
        return RequestAdResponse(
            bid_response = BidResponse(
                id = auction,
                adm = adm,
                crid = "crid-$id",
                cid = "cid-$id",
                w = banner?.w,
                h = banner?.h,
                exp = entry.expiry,
                bid_id = "bid-$auction".takeIf { adm.isNotEmpty() },
                imp_id = "imp-$auction",
                bidder = BidderInfo(name = if (own) "privonor" else entry.bidder.name.lowercase(), advanced_bidding = entry.bidder),
                billing = AuctionBillingEncrypted(
                    key_id = "stand-in-1",
                    block = digest.copyOfRange(0, 16).toByteString(),
                    iv = digest.copyOfRange(16, 32).toByteString(),
                    ep = auction.toByteArray().toByteString(),
                ),
                api = APIFramework.MRAID_2.takeIf { own && entry.creative == "MRAID" },
                ext = BidExt(
                    privonor_ext = PrivonorExt(
                        click_url = "${httpUrl}s2s/click?auction=$auction",
                        view_url = "${httpUrl}s2s/view?auction=$auction",
                        install_prompt = PrivonorExt.InstallPrompt(
                            template_url = "${httpUrl}templates/install-prompt.html",
                            params = "?placement=${encode(id)}&url=${encode("${httpUrl}landing?click=install-$auction")}".takeIf { installPromptParams },
                        ).takeIf { own && entry.creative == "VAST" },
                    ),
                    imptrackers = listOf("${httpUrl}track/imp?auction=$auction"),
                ),
            ),
            request_id = request.request_id,
            placement = Placement(id = id, type = entry.type, reward = entry.reward.takeIf { entry.type == PlacementType.VIDEO_REWARDED }),
            banner_refresh_rate_seconds = entry.refresh.takeIf { entry.type == PlacementType.BANNER },
            mintegral = MintegralPlacement(entry.networkPlacement, entry.networkUnit).takeIf { entry.bidder == AdvancedBidding.MINTEGRAL },
            vungle = VunglePlacement(entry.networkPlacement).takeIf { entry.bidder == AdvancedBidding.VUNGLE },
            meta = MetaPlacement(entry.networkPlacement).takeIf { entry.bidder == AdvancedBidding.META },
            pangle = PanglePlacement(entry.networkPlacement).takeIf { entry.bidder == AdvancedBidding.PANGLE },
        )
    }

    private fun vast(id: String, auction: String): String {
        val track = "${httpUrl}track"
        val events = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute", "unmute", "skip", "close")
            .joinToString("\n") { "            <Tracking event=\"$it\"><![CDATA[$track/$it?auction=$auction]]></Tracking>" }
        return """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="3.0">
  <Ad id="$auction">
    <InLine>
      <AdSystem>Privonor stand-in</AdSystem>
      <AdTitle>$id</AdTitle>
      <Impression><![CDATA[$track/impression?auction=$auction]]></Impression>
      <Creatives>
        <Creative id="crid-$id">
          <Linear skipoffset="00:00:05">
            <Duration>00:00:15</Duration>
            <TrackingEvents>
$events
            </TrackingEvents>
            <VideoClicks>
              <ClickThrough><![CDATA[${httpUrl}landing?click=video-$auction]]></ClickThrough>
              <ClickTracking><![CDATA[$track/click?auction=$auction]]></ClickTracking>
            </VideoClicks>
            <MediaFiles>
              <MediaFile id="landscape" delivery="progressive" type="video/mp4" bitrate="800" width="1280" height="720" scalable="true" maintainAspectRatio="true"><![CDATA[${httpUrl}media/$id-landscape.mp4]]></MediaFile>
              <MediaFile id="portrait" delivery="progressive" type="video/mp4" bitrate="800" width="720" height="1280" scalable="true" maintainAspectRatio="true"><![CDATA[${httpUrl}media/$id-portrait.mp4]]></MediaFile>
            </MediaFiles>
          </Linear>
        </Creative>
        <Creative>
          <CompanionAds>
            <Companion id="endcard" width="320" height="480">
              <StaticResource creativeType="image/png"><![CDATA[${httpUrl}media/$id-endcard.png]]></StaticResource>${companionHtml?.let { "<HTMLResource><![CDATA[$it]]></HTMLResource>" }.orEmpty()}
              <CompanionClickThrough><![CDATA[${httpUrl}landing?click=endcard-$auction]]></CompanionClickThrough>
              <CompanionClickTracking><![CDATA[$track/endcard-click?auction=$auction]]></CompanionClickTracking>
              <TrackingEvents>
                <Tracking event="creativeView"><![CDATA[$track/creativeView?auction=$auction]]></Tracking>
              </TrackingEvents>
            </Companion>
          </CompanionAds>
        </Creative>
      </Creatives>
    </InLine>
  </Ad>
</VAST>"""
    }

    private fun mraid(id: String, auction: String) = """<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width,initial-scale=1"><script src="mraid.js"></script></head>
<body style="margin:0;background:#1a237e;color:#fff;font-family:sans-serif;text-align:center">
<h2>Privonor stand-in MRAID ad</h2><p>$id<br>$auction</p>
<button onclick="mraid.open('${httpUrl}landing?click=mraid-$auction')">Open</button>
<button onclick="mraid.close()">Close</button>
</body></html>"""

    private fun bannerHtml(id: String, auction: String, w: Int, h: Int) = """<!DOCTYPE html>
<html><body style="margin:0;width:${w}px;height:${h}px;background:#004d40;font-family:sans-serif">
<a href="${httpUrl}landing?click=banner-$auction" style="color:#fff">Privonor stand-in banner $id ${w}x$h</a>
</body></html>"""

    private fun http(path: String, request: RecordedRequest): MockResponse {
        val received = Received("${request.method} ${request.path}", request.headers, request.body.readUtf8())
        (calls as MutableList) += received
        (httpRequests as MutableList) += received
        return when {
            request.method == "POST" && path.startsWith(CRASH_PATH) -> {
                (crashReports as MutableList) += received
                MockResponse().setHeader("content-type", "application/json")
                    .setBody("{\"Enabled\": $crashReportsEnabled, \"Timeout\": $crashTimeoutSeconds}")
            }
            path.startsWith("/consent/") -> File(dataDir, path.removePrefix("/")).takeIf { it.isFile }
                ?.let { MockResponse().setHeader("content-type", "application/json").setBody(it.readText()) }
                ?: MockResponse().setResponseCode(404)
            path.startsWith("/media/") && path.endsWith(".mp4") -> MockResponse().setHeader("content-type", "video/mp4").setBody(Buffer().write(MP4))
            path.startsWith("/media/") && path.endsWith(".png") -> MockResponse().setHeader("content-type", "image/png").setBody(Buffer().write(PNG))
            path == "/templates/install-prompt.html" -> html(INSTALL_PROMPT)
            path == "/landing" -> html("<html><body><h2>Landing page</h2><p>${request.requestUrl?.queryParameter("click")}</p></body></html>")
            path == "/privacy" -> html("<html><body><h2>Publisher privacy policy (stand-in)</h2></body></html>")
            else -> MockResponse() // tracking pixels, imptrackers: 200, empty body
        }
    }

    private fun html(text: String) = MockResponse().setHeader("content-type", "text/html; charset=utf-8").setBody(text)

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun readPlacements(file: File): Map<String, Entry> {
        val properties = Properties().apply { file.reader().use { load(it) } }
        return properties.stringPropertyNames().filter { it.endsWith(".type") }.map { it.removeSuffix(".type") }.associateWith { id ->
            fun value(key: String): String? = properties.getProperty("$id.$key")?.trim()?.takeIf { it.isNotEmpty() }
            Entry(
                type = PlacementType.valueOf(value("type")!!),
                bidder = AdvancedBidding.valueOf(value("bidder") ?: "PRIVONOR"),
                creative = value("creative") ?: "MRAID",
                reward = value("reward.amount")?.let { Reward(amount = it.toFloat(), currency = value("reward.currency")) },
                refresh = value("refresh")?.toInt(),
                expiry = value("expiry")?.toInt(),
                networkPlacement = value("network.placement").orEmpty(),
                networkUnit = value("network.unit").orEmpty(),
            )
        }
    }

    companion object {
        const val CONFIG = "/config.service.v1.ConfigService/RequestConfig"
        const val REQUEST_AD = "/ssp.service.v1.SSPService/RequestAd"
        const val TRACK = "/event_tracker.service.v1.EventTrackerService/Notify"
        const val BILLING_NOTIFY = "/billing_tracker.service.v1.BillingTrackerService/Notify"
        const val S2S_CLICK = "/s2s_wrapper.service.v1.S2SWrapperService/Click"
        const val S2S_VIEW = "/s2s_wrapper.service.v1.S2SWrapperService/View"
        /** SentryReporter's path; the report hash follows it. */
        const val CRASH_PATH = "/frontend-error/v0/sentry/stacktraces/"

        // The start of an MP4 file (an ISO-BMFF ftyp box) and a 1x1 PNG: bytes the SDK downloads and stores.
        private val MP4 = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()
        private val PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
        // Install-prompt page: the query string carries the placement and the store URL; the button hands it to
        // the SDK's ClickBridge (window.Privonor.onClick).
        private const val INSTALL_PROMPT = """<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head>
<body style="font-family:sans-serif;text-align:center">
<h2 id="title">Install the app</h2>
<button id="install">Install</button>
<script>
var q = new URLSearchParams(location.search);
document.getElementById('title').textContent = 'Install ' + (q.get('placement') || 'the app');
document.getElementById('install').onclick = function () { window.Privonor.onClick(q.get('url')); };
</script>
</body></html>"""
    }
}
