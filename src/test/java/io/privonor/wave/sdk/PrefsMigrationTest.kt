/*
 * Fills the SDK's preferences file with keys in several older forms, then checks that initialize
 * renames them under the io.privonor.wave prefix with their types kept, leaves unrelated keys
 * unchanged and stores SHARED_PREF_VERSION 2. The comparison keeps only the expected keys, so
 * other keys the SDK writes during initialize do not fail it; a second list checks that every old
 * key is gone. A key added later with an old prefix survives a second initialize, which shows the
 * stored version stops the migration from running again.
 */
package io.privonor.wave.sdk

import android.content.Context
import io.privonor.wave.TestSupport
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** initialize moves the values stored under older key names into the io.privonor.wave names, once. */
@RunWith(RobolectricTestRunner::class)
class PrefsMigrationTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun eachKeyFormIsMigratedOnce() {
        val app = TestSupport.pointAt(server)
        val prefs = app.getSharedPreferences("privonor_programmatic_ref", Context.MODE_PRIVATE)
        // commit writes synchronously, so the values are stored before initialize reads them.
        prefs.edit()
            .putString("io.privonor.programmatic.EXTERNAL_USER_ID", "ext") // programmatic prefix
            .putInt("io.privonor.USER_YOB", 1990)                          // generic io.privonor prefix
            .putLong("SENTRY_HASH_TIMEOUT", 5L)                            // legacy name inside the key
            .putStringSet("AUCTION_IDS", setOf("a1", "a2"))
            .putBoolean("PRIVONOR_VERSION_CODE", true)
            .putFloat("unrelated", 1.5f)                                   // written back unchanged
            .putString("io.privonor.wave.KEPT", "x")                       // already new: kept
            .commit()

        PrivonorWave.initialize(app)

        val migrated = prefs.all
        val expected = mapOf(
            "io.privonor.wave.EXTERNAL_USER_ID" to "ext",
            "io.privonor.wave.USER_YOB" to 1990,
            "io.privonor.wave.SENTRY_HASH_TIMEOUT" to 5L,
            "io.privonor.wave.AUCTION_IDS" to setOf("a1", "a2"),
            "io.privonor.wave.PRIVONOR_VERSION_CODE" to true,
            "unrelated" to 1.5f,
            "io.privonor.wave.KEPT" to "x",
            "io.privonor.wave.SHARED_PREF_VERSION" to 2,
        )
        assertEquals(expected, migrated.filterKeys { it in expected })
        val gone = listOf("io.privonor.programmatic.EXTERNAL_USER_ID", "io.privonor.USER_YOB", "SENTRY_HASH_TIMEOUT",
            "AUCTION_IDS", "PRIVONOR_VERSION_CODE")
        assertEquals(emptyList<String>(), gone.filter { it in migrated })

        // at the stored version it does not run again
        prefs.edit().putString("io.privonor.LATER", "y").commit()
        PrivonorWave.initialize(app)
        assertEquals("y", prefs.getString("io.privonor.LATER", null))
    }
}
