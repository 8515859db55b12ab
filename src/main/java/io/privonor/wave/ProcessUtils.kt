package io.privonor.wave

import android.app.Application
import android.os.Build

internal object ProcessUtils {

    /**
     * Checks if the given package name belongs to a foreign process.
     *
     * @param fqPackageName The fully qualified package name to check.
     * @return `true` if the package name belongs to a foreign process, `false` otherwise.
     */
    fun isForeignPackage(
        fqPackageName: String
    ): Boolean {
        // Names starting with "java" or "android" count as foreign without any lookup.
        if (fqPackageName.startsWith("java")) return true
        if (fqPackageName.startsWith("android")) return true

        // The application's package name is used once the SDK is initialized; otherwise the
        // current process name is used. If neither is available, the result is false.
        return (try {
            SdkHolder.takeIf { it.isInitialized() }
                ?.application?.packageName
                ?: currentProcessName
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            val sdk = SdkHolder
            if (sdk.isInitialized()) {
                sdk.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
            } else {
                Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
            null
        } ?: return false).let {
            // This is a substring check, not equality: with package "com.example", the name
            // "com.example.ui" is not foreign, while "org.other" is.
            !fqPackageName.contains(it)
        }
    }

    /**
     * Gets the current process name.
     *
     * This function retrieves the current process name using `Application.getProcessName()`.
     * If the Android version is below Pie, it uses a fallback method to get the process name.
     * Only the part before the first ':' is returned.
     *
     * @return The current process name, or null if it cannot be determined.
     */
    val currentProcessName: String?
        get() {
            // From API 28 the public call is used. Older versions use reflection on
            // ActivityThread, and any failure there is reported and yields null.
            val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                try {
                    Class.forName("android.app.ActivityThread")
                        .getDeclaredMethod("currentProcessName")
                        .invoke(null) as String
                } catch (e: Exception) {
                    Logger.logWarning("tryOptional WARNING", e)
                    val sdk = SdkHolder
                    if (sdk.isInitialized()) {
                        sdk.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
                    } else {
                        Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
                    }
                    null
                }
            } ?: return null
            // The process suffix is dropped, e.g. "com.example:remote" becomes "com.example".
            return processName.split(":").let { parts ->
                if (parts.isNotEmpty()) parts[0] else null
            }
        }
}
