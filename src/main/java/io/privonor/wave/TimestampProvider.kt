/*
 * Creates Timestamp values from the current epoch milliseconds and the default time zone's offset,
 * and also holds a shared instance and a formatter with a zone offset. The formatter exists only
 * on API 26 and above, where java.time is available. Below that, or if creating it throws, it is
 * null, and the failure is logged and, once the SDK is initialized, reported.
 */
package io.privonor.wave

import android.os.Build
import io.privonor.wave.api.shared.timestamp.v1.Timestamp
import java.time.format.DateTimeFormatter
import java.util.GregorianCalendar

internal class TimestampProvider {

    companion object {
        val instance = TimestampProvider()

        val formatter: DateTimeFormatter? = try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ")

                else -> null
            }
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            val sdkHolder = SdkHolder
            if (sdkHolder.isInitialized()) {
                sdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
            } else {
                Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
            null
        }
    }

    fun createTimestamp() : Timestamp {
        val now = System.currentTimeMillis()
        // getOffset returns milliseconds including daylight saving, for example 3600000 at UTC+1.
        // It reads the clock a second time, so the offset is for a slightly later instant than
        // now.
        val offset = GregorianCalendar.getInstance().timeZone.getOffset(System.currentTimeMillis())
        return Timestamp(now, offset)
    }
}
