/*
 * Reports whether the device has a usable active network. On API 23 and newer it checks the active
 * network's capabilities for cellular, Wi-Fi, Ethernet or Bluetooth transport. Older releases use
 * NetworkInfo.isConnected instead. Any failure is logged, forwarded when the SDK is initialized,
 * and gives false.
 */
package io.privonor.wave

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

internal object ConnectivityChecker {
    fun isOnline(context: Context): Boolean {
        // Stays null when the older path finds no network info or an exception is thrown; the
        // return turns that into false.
        var isConnected: Boolean? = null
        try {
            val cm = context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val nc: NetworkCapabilities? = cm.getNetworkCapabilities(
                    cm.activeNetwork
                )
                // Null capabilities mean no active network. A network with only some other
                // transport also counts as offline.
                isConnected = nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
            } else {
                val info: NetworkInfo? = cm.activeNetworkInfo
                if (info != null) {
                    isConnected = info.isConnected
                }
            }
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            // Errors go to the reporter only once the SDK holder is set up. Before that, only a
            // hint to call initialize is logged.
            if (SdkHolder.isInitialized()) {
                SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
            } else {
                Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
        }
        return isConnected ?: false
    }
}
