/*
 * Reads values from the host app's package data and from the SDK's shared preferences.
 * getMetaDataString and getVersionName catch any failure and log it. They report the failure
 * through SdkHolder.sentryReporter once SdkHolder is initialized, and otherwise log a reminder to
 * call initialize. They then return null or an empty string, while getSdkHash throws when no hash
 * is stored.
 */
package io.privonor.wave

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

internal class AppMetadataReader constructor(val context: Context, val sharedPrefRepository: SharedPrefRepository) {

    fun getMetaDataString(key: String): String? {
        return try {
            // API 33 (TIRAMISU) and later use the ApplicationInfoFlags overload, and older
            // versions use the int-flag overload; both request GET_META_DATA so that metaData is
            // filled in.
            val applicationInfo: ApplicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.ApplicationInfoFlags.of(
                        PackageManager.GET_META_DATA.toLong()
                    )
                )
            } else {
                context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                )
            }
            val metaData = applicationInfo.metaData
            // metaData is null when the manifest declares no meta-data, and then the result is
            // null, just as it is for a missing key.
            metaData?.getString(key, null)
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            if (SdkHolder.isInitialized()) {
                SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
            } else {
                Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
            null
        }
    }

    fun getVersionName(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            // A null versionName becomes an empty string, so this method never returns null.
            packageInfo.versionName ?: ""
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            if (SdkHolder.isInitialized()) {
                SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
            } else {
                Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
            ""
        }
    }

    /**
     * Unlike the other readers there is no fallback: a missing hash throws
     * IllegalArgumentException.
     */
    fun getSdkHash(): String = sharedPrefRepository.getPrefs().getString("io.privonor.wave.sdk.hash", null)
        ?: throw IllegalArgumentException("SdkHash is missing")
}
