/*
 * Collects internal helpers for views and contexts, the banner refresh timer, ad error reporting,
 * string hashing, and bounds checks for consent fields written as fixed-width bits. hashString and
 * openUrl catch exceptions and return a fallback value. They report the failure only when the SDK
 * is initialized. The consent checks throw ValueOverflowException when a value does not fit its
 * field's bit length, so they must run before the value is encoded. computeRangeLength walks a
 * bit-encoded range section to find its length in bits.
 */
package io.privonor.wave

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.RenderProcessGoneDetail
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.sdk.banner.PrivonorBannerPosition
import java.math.BigInteger
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Unwraps ContextWrapper layers recursively until it reaches an Activity. It returns null when the
 * chain ends at a context that is neither, such as the base of an application context.
 */
internal fun Context.findActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}

internal fun View.makeVisible() {
    visibility = View.VISIBLE
}

internal fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

/**
 * GONE also removes the view from layout, unlike makeInvisible, which keeps its space.
 */
internal fun View.hide() {
    visibility = View.GONE
}

/**
 * Gives the top-left corner in absolute screen pixels, as a new PointF on each access.
 */
internal val View.screenLocation: PointF
    get() {
        val location = IntArray(2)
        this@screenLocation.getLocationOnScreen(location)
        return PointF(location[0].toFloat(), location[1].toFloat())
    }

/**
 * A banner with no timer counts as idle.
 */
internal fun BannerViewHolder.isTimerIdle() = refreshTimer?.isIdle() ?: true

/**
 * Drops queued messages with what 0 and the pending expire runnable, and resets the counters. It
 * then clears the reference, so isTimerIdle reports true afterwards.
 */
internal fun BannerViewHolder.cancelTimer() {
    refreshTimer?.run {
        removeMessages(0)
        removeCallbacks(expireRunnable)
        elapsedMillis = 0L
        startTimeMillis = 0L
    }
    refreshTimer = null
}

internal fun RequestAdResponse.getAdvancedBidding(): AdvancedBidding =
    this.bid_response.bidder.advanced_bidding

internal fun AdErrorReporter.reportEvent(
    eventName: String,
    eventError: String,
    requestAd: RequestAdResponse,
    extra: Map<String, String> = emptyMap()
) {
    reportEvent(eventName, eventError, requestAd, extra)
}

internal fun AdErrorReporter.reportError(
    eventName: String,
    e: Exception,
    requestAd: RequestAdResponse,
    extra: Map<String, String> = emptyMap()
) {
    reportError(eventName, e, requestAd, extra)
}

internal fun AdErrorReporter.reportErrorWithDetails(
    eventName: String,
    e: Exception,
    requestAd: RequestAdResponse,
    detail: String? = null,
    secondDetail: String? = null,
    thirdDetail: String? = null
) {
    reportError(eventName, e, requestAd, detail, secondDetail, thirdDetail)
}

/**
 * Each of these returns the lowercase hex digest of the string's UTF-8 bytes.
 */
internal fun String.sha1(): String = this.hashString("SHA-1")

internal fun String.sha256(): String = this.hashString("SHA-256")

internal fun String.md5(): String = this.hashString("MD5")

internal fun String.hashString(algo: String): String {
    // Empty input is returned as it is, without hashing.
    if (this.isEmpty()) return this
    val hash = try {
        MessageDigest.getInstance(algo).let {
            it.update(this.toByteArray())
            // Zero-padded to two hex digits per digest byte, e.g. 40 characters for SHA-1.
            String.format("%0${it.digestLength * 2}x", BigInteger(1, it.digest()))
        }
    } catch (e: Exception) {
        Logger.logWarning("tryOptional WARNING", e)
        if (SdkHolder.isInitialized()) {
            SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
        } else {
            Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
        }
        null
    }
    // hash is null only when the digest threw, for example on an unknown algorithm name, so
    // callers get an empty string in that case.
    return hash ?: ""
}

/**
 * JSONObject(json) throws JSONException on malformed text, and this function does not catch it.
 */
internal fun <T> JsonConverter<T>.fromJson(json: String): T? {
    return fromJson(JSONObject(json))
}

/**
 * Returns true only when some activity resolves the VIEW intent. onLaunch runs just before
 * startActivity. Returns false when nothing resolves or when parsing or launching throws.
 */
internal fun Context.openUrl(url: String, onLaunch: () -> Unit = {}): Boolean {
    return try {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(packageManager) != null) {
            onLaunch.invoke()
            startActivity(intent)
            true
        } else {
            false
        }
    } catch (e: Exception) {
        Logger.logWarning("tryOptional WARNING", e)
        if (SdkHolder.isInitialized()) {
            SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
        } else {
            Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
        }
        false
    }
}

/**
 * The int is widened as unsigned, so -1 is checked as 4294967295. For a 6-bit field the limit is
 * 63, so 64 throws. The original int is returned unchanged.
 */
internal fun checkUnsignedInt(i: Int, field: ConsentField): Int {
    if (field.bitLength > 32) throw ValueOverflowException(32)
    checkUnsignedLong(i.toLong() and 0xFFFFFFFFL, field)
    return i
}

/**
 * A 64-bit field accepts any long. Otherwise the limit is 2^n − 1, e.g. 4095 for 12 bits.
 */
internal fun checkUnsignedLong(l: Long, field: ConsentField): Long {
    val nBits = field.bitLength
    if (nBits > 64) throw ValueOverflowException(64)
    if (nBits == 64) return l
    return requireAtMost(l, (1L shl nBits) - 1L, field)
}

internal fun requireAtMost(l: Long, maxValue: Long, field: ConsentField): Long {
    // The comparison is unsigned, so a negative value counts as very large and fails any smaller
    // limit.
    if (l.toULong() > maxValue.toULong()) throw ValueOverflowException(l, maxValue, field)
    return l
}

internal fun ensureFitsBits(builder: IdSet.Builder?, field: ConsentField): IdSet.Builder? {
    // Here the largest id is bounded by the bit count itself: for a 24-bit field, ids up to 24
    // pass. A null builder throws at the !!.
    requireAtMost(builder!!.maxId(), field.bitLength.toLong(), field)
    return builder
}

internal fun ensureFitsMask(builder: IdSet.Builder?, field: ConsentField): IdSet.Builder? {
    // Bounds the largest id by 2^bitLength − 1, e.g. 65535 for a 16-bit field.
    requireAtMost(builder!!.maxId(), ((1L shl field.bitLength) - 1), field)
    return builder
}

internal fun checkListSize(restrictions: List<VendorRestriction?>): List<VendorRestriction?>? {
    // The number of restrictions must fit in the bit width of CORE_NUM_PUB_RESTRICTION.
    requireAtMost(
        restrictions.size.toLong(),
        (1L shl ConsentField.CORE_NUM_PUB_RESTRICTION.bitLength) - 1,
        ConsentField.CORE_NUM_PUB_RESTRICTION
    )
    return restrictions
}

/**
 * Reads the entry count at startBit, then adds each entry's flag and start-id lengths, plus the
 * end-id length when the flag bit is set. For example, with a 12-bit count, a 1-bit flag, 16-bit
 * ids and two entries where only the second is a range: 12 + 17 + 33 = 62.
 */
internal infix fun BitReader.computeRangeLength(startBit: Int): Int {
    val numEntries = readTwelveBits(startBit)
    var position = ConsentField.NUM_ENTRIES.getLength(this)
    position += startBit // Jump to first entry to be evaluated
    for (entryNumber in 0 until numEntries) {
        // The range flag is read at the entry's start position
        position += ConsentField.IS_A_RANGE.getLength(this) +
            ConsentField.START_OR_ONLY_VENDOR_ID.getLength(this) +
            (if (readBit(position)) ConsentField.END_VENDOR_ID.getLength(this) else 0)
    }
    return position - startBit // Subtract our initial start bit
}

fun PrivonorBannerPosition.toGravity() = when (this) {
    // Both positions are also centred horizontally.
    PrivonorBannerPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
    PrivonorBannerPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
}

internal fun isMainThread(): Boolean {
    // Looper.isCurrentThread exists only from API 23, so older versions compare the threads
    // directly.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        Thread.currentThread() == Looper.getMainLooper().thread
    } else {
        Looper.getMainLooper().isCurrentThread
    }
}

internal fun RequestAdResponse.isPrivonorBid(): Boolean = getAdvancedBidding() == AdvancedBidding.PRIVONOR

internal fun Any?.isNull() : Boolean = this == null

internal fun WebClientCallbacks.logRenderProcessGone(
    requestAdResponse: RequestAdResponse,
    renderProcessGoneDetail: RenderProcessGoneDetail?
) {
    // RenderProcessGoneDetail's crash and priority details are read only from API 26, and a null
    // detail prints as "null". Older versions report a fixed out-of-memory reason.
    val reason = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) "crashed? ${renderProcessGoneDetail?.didCrash()} with priorityAt ${renderProcessGoneDetail?.rendererPriorityAtExit()}"
    else "system ran out of memory"

    SdkHolder.sentryReporter.reportError(
        "WEBVIEW_RENDER_PROCESS_GONE",
        PrivonorException(msg = "webview Render process is gone with reason: $reason"),
        requestAdResponse
    )
}
