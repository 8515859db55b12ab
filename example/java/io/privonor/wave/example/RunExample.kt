package io.privonor.wave.example

import android.content.pm.PackageManager
import android.os.Looper
import io.privonor.wave.example.ExampleActivity.Companion.say
import io.privonor.wave.standin.AdServerStandIn
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example app under Robolectric against the ad-server stand-in, on the port that the example's
 * manifest meta-data io.privonor.wave.api.url names, and does the host's part: starts the activities the
 * app asks for and runs the main looper. Run with `mvn -B -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val url = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("io.privonor.wave.api.url")!!
        AdServerStandIn().start(URI(url).port).use { server ->
            say("ad-server stand-in at $url")
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

            server.await(server.configRequests)
            waitFor { server.calls.size >= 1 }
            say("stand-in received: ${server.configRequests.single()}")

            var loaded: Boolean? = null
            activity.loadInterstitial("interstitial_mraid") { loaded = it }
            waitFor { loaded != null }
            val request = server.adRequests.last()
            say("the ad request carried: user=${request.bid_request.user}, ua=${request.ua}, wrapper=${request.wrapper}")
        }
    }

    private fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
