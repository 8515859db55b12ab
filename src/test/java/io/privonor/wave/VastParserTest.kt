/*
 * Parses one fixed VAST 3.0 inline document, varying only its MediaFiles, with VastParser and a
 * MediaFilePicker built on the Robolectric application. One test reads the impression, tracking
 * events, click urls, the companion and the listed media files. The other checks which file
 * becomes mediaFile under the screen orientation set by Robolectric qualifiers. It also checks
 * that a document with no playable video throws PrivonorException.
 */
package io.privonor.wave

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VastParserTest {

    /**
     * There are four candidates: a script file, then three mp4 files in a landscape shape, a large
     * portrait shape and a small portrait shape.
     */
    private val mediaFiles = """
        <MediaFile type="application/javascript" width="320" height="480">http://ad.example/vpaid.js</MediaFile>
        <MediaFile type="video/mp4" width="1280" height="720">http://ad.example/land.mp4</MediaFile>
        <MediaFile type="video/mp4" width="720" height="1280">http://ad.example/big.mp4</MediaFile>
        <MediaFile type="video/mp4" width="360" height="640">http://ad.example/small.mp4</MediaFile>"""

    /**
     * The same document wraps whatever MediaFile lines are passed in, so each case differs only in
     * its candidates.
     */
    private fun parse(media: String) = VastParser(MediaFilePicker(RuntimeEnvironment.getApplication())).parse(
        """<VAST version="3.0"><Ad><InLine><Impression><![CDATA[http://t.example/imp]]></Impression><Creatives>
        <Creative><Linear><TrackingEvents>
          <Tracking event="start">http://t.example/start</Tracking><Tracking event="firstQuartile"> http://t.example/q1 </Tracking>
        </TrackingEvents><VideoClicks>
          <ClickThrough>http://landing.example/</ClickThrough><ClickTracking>http://t.example/click</ClickTracking>
        </VideoClicks><MediaFiles>$media</MediaFiles></Linear></Creative>
        <Creative><CompanionAds><Companion width="320" height="480">
          <StaticResource creativeType="image/png">http://ad.example/end.png</StaticResource>
          <CompanionClickThrough>http://landing.example/end</CompanionClickThrough>
        </Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>"""
    )

    @Test
    fun readsImpressionsEventsClicksAndCompanion() {
        val model = parse(mediaFiles)
        assertEquals(listOf("http://t.example/imp"), model.urls)
        assertEquals(mapOf("start" to "http://t.example/start", "firstQuartile" to "http://t.example/q1"), model.trackingEvents)
        assertEquals("http://landing.example/", model.videoClicks!!.clickThrough)
        assertEquals(listOf("http://t.example/click"), model.videoClicks!!.clickTrackings)
        val companion = model.companions.single()
        assertEquals("http://ad.example/end.png" to "http://landing.example/end", companion.staticResource to companion.clickThrough)
        // All four entries are kept in the model, the script one included; only the mediaFile
        // choice below leaves it out.
        assertEquals(4, model.mediaFiles.size)
    }

    @Test
    fun picksAVideoOfTheScreensOrientationNearestInArea() {
        // the default screen is a small portrait one: of the portrait videos the smaller is nearer
        assertEquals("http://ad.example/small.mp4", parse(mediaFiles).mediaFile!!.value)
        // setQualifiers switches the configuration to landscape for the rest of this test, so
        // every later parse sees a landscape screen.
        RuntimeEnvironment.setQualifiers("land")
        assertEquals("http://ad.example/land.mp4", parse(mediaFiles).mediaFile!!.value)
        // no video of that orientation: the nearest area
        assertEquals("http://ad.example/small.mp4", parse(mediaFiles.lines().filter { "land" !in it }.joinToString("\n")).mediaFile!!.value)
        // no playable video at all
        assertThrows(PrivonorException::class.java) { parse(mediaFiles.lines().take(2).joinToString("\n")) }
        // An empty MediaFiles element fails the same way.
        assertThrows(PrivonorException::class.java) { parse("") }
    }
}
