package io.privonor.wave

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The banner refresh timer: the rules auto-refresh and the pause/resume of the host activity rest on. */
@RunWith(RobolectricTestRunner::class)
class PlacementTimerTest {

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun firesOnceAfterItsDelayAndAResumedTimerWaitsOnlyTheRest() {
        val fired = mutableListOf<String>()
        val timer = PlacementTimer("p", 30_000) { fired += it }
        timer.startTimer()
        advance(20)
        timer.startTimer() // already pending: not started over
        advance(10)
        assertEquals(listOf("p"), fired)
        assertTrue(timer.isIdle())

        timer.elapsedMillis = 25_000 // as onActivityPaused leaves it
        timer.startTimer()
        advance(4)
        assertEquals(1, fired.size)
        advance(1)
        assertEquals(2, fired.size)

        PlacementTimer("q", 0) { fired += it }.apply { startTimer() } // a zero interval never refreshes
        advance(600)
        assertEquals(2, fired.size)
    }
}
