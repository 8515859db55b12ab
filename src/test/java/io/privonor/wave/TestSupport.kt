package io.privonor.wave

import android.app.Application
import android.os.Bundle
import android.os.Looper
import io.privonor.wave.standin.AdServerStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Points the app's manifest meta-data at the ad-server stand-in, and waits while the main looper runs. */
object TestSupport {

    fun pointAt(server: AdServerStandIn, hash: String? = "test-sdk-hash"): Application {
        val app = RuntimeEnvironment.getApplication()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        val metaData = info.metaData ?: Bundle().also { info.metaData = it }
        metaData.putString("io.privonor.wave.api.url", server.url)
        if (hash != null) metaData.putString("io.privonor.wave.sdk.hash", hash) else metaData.remove("io.privonor.wave.sdk.hash")
        return app
    }

    /** Runs the main looper until [condition] holds; fails after [timeoutMillis]. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
