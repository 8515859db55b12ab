/*
 * Checks that the hand-kept Wire messages survive a round trip. TCF and DeviceExt, with a nested
 * AndroidExt, are encoded through their ADAPTER and decoded again, and the result must equal the
 * original. TCF's encodedSize must also match the real encoded byte count. A hand-built AndroidExt
 * payload that lacks its required field must fail to decode. No state is shared between the tests.
 */
package io.privonor.wave

import com.squareup.wire.ProtoWriter
import io.privonor.programmatic.api.third_party.iab.openrtb.v2.AndroidExt
import io.privonor.programmatic.api.third_party.iab.openrtb.v2.DeviceExt
import io.privonor.wave.api.config.service.v1.TCF
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The hand-kept Wire messages must read back what they write, as the generated ones do. */
class HandKeptMessagesTest {

    @Test
    fun tcfRoundTripsEveryField() {
        val tcf = TCF("http://localhost/config.json", 7, "de", "DE", "http://localhost/pp", true, false, 3)
        val decoded = TCF.ADAPTER.decode(TCF.ADAPTER.encode(tcf))
        assertEquals(tcf, decoded)
        // Wire writes encodedSize as the length prefix when it embeds a message, so a wrong size
        // would corrupt any message that contains a TCF.
        assertEquals(TCF.ADAPTER.encodedSize(tcf), TCF.ADAPTER.encode(tcf).size)
    }

    @Test
    fun deviceExtRoundTripsNestedAndroidExt() {
        val ext = DeviceExt(android = AndroidExt(api_level = 35, play_service_available = false))
        assertEquals(ext, DeviceExt.ADAPTER.decode(DeviceExt.ADAPTER.encode(ext)))
    }

    @Test
    fun androidExtWithoutApiLevelIsRejected() {
        // field 2 (play_service_available) alone: the required api_level (field 1) is missing
        val buffer = Buffer()
        // Only tag 2 is written, as a varint bool, so the decoder reaches the end of input without
        // field 1 ever being set.
        ProtoWriter(buffer).apply { com.squareup.wire.ProtoAdapter.BOOL.encodeWithTag(this, 2, true) }
        assertThrows(IllegalStateException::class.java) { AndroidExt.ADAPTER.decode(buffer.readByteString()) }
    }
}
