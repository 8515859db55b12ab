package io.privonor.wave

import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.ui.adview.WaveAdViewActivity
import io.privonor.wave.ui.vast.widget.CountDownView
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoCloseControllerTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun countdownThenTheCloseControlOfTheState() {
        val intent = Intent(TestSupport.pointAt(server), WaveAdViewActivity::class.java)
            .putExtra("adViewType", "VAST").putExtra("Privonor_Ad_Placement_Id", "none")
            .putExtra("Privonor_Ad_Placement_Type", PlacementType.VIDEO_INTERSTITIAL.value)
        val activity = Robolectric.buildActivity(WaveAdViewActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(activity)[ViewModelAdController::class.java]
        // timer is a private field read by reflection, so renaming it breaks this test at run
        // time.
        val controller = WaveAdViewActivity::class.java.getDeclaredField("timer")
            .apply { isAccessible = true }.get(activity) as VideoCloseController
        val countdown = activity.findViewById<CountDownView>(R.id.countdownClose)!!
        fun shown() = listOf(R.id.countdownClose, R.id.close, R.id.skipVideo)
            .filter { activity.findViewById<View>(it)!!.visibility == View.VISIBLE }

        // the video: 10 s of countdown, then close (no end card, no install prompt)
        controller.startAfter(4_000)
        assertEquals(listOf(R.id.countdownClose), shown())
        // The countdown shows the elapsed time as progress and the whole wait as max.
        assertEquals(4_000 to 10_000, countdown.progress to countdown.max)
        controller.startAfter(10_100)
        assertEquals(listOf(R.id.close), shown())
        // with an install prompt to come, the video is skipped instead of closed
        viewModel.stateRef().set(TemplatePath(null, "/prompt.html", ""))
        controller.startAfter(10_100)
        assertEquals(listOf(R.id.skipVideo), shown())
        // after the video: 5 s
        viewModel.viewState = EndCardState
        controller.startAfter(3_000)
        assertEquals(listOf(R.id.countdownClose), shown())
        assertEquals(3_000 to 5_000, countdown.progress to countdown.max)
        // Past the 5 s wait the close control shows.
        controller.startAfter(5_100)
        assertEquals(listOf(R.id.close), shown())
    }
}
