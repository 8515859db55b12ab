/*
 * Turns VAST XML into a MediaModel in one pass over a DOM tree. The pass collects impression URLs,
 * media files, tracking events and video clicks from Linear elements, and companions. It then asks
 * MediaAttacher to choose a media file through the BidSelector. A parse failure or a false result
 * from attachMedia ends the call with an exception, and no partial model is returned.
 */
package io.privonor.wave

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Reads a VAST document into a MediaModel and picks the media file to play. Throws when the XML
 * cannot be read or no media file can be played.
 */
internal class VastParser(private val mediaPicker: BidSelector) {

    fun parse(xml: String): MediaModel {
        // Malformed XML makes parse throw SAXException here, before any model is built.
        val document = DocumentBuilderFactory.newInstance()
            .newDocumentBuilder()
            .parse(InputSource(StringReader(xml)))
        val root = document.documentElement

        val model = MediaModel()
        // elements() searches all descendants at any depth, so Impression tags nested anywhere in
        // the document are collected. Empty ones are dropped.
        model.urls = root.elements("Impression").map { it.text() }.filter { it.isNotEmpty() }
        model.mediaFiles = root.elements("MediaFile").map { it.toMediaFile() }

        val trackingEvents = mutableMapOf<String, String>()
        val collector = TrackingEventCollector(trackingEvents)
        // Every Linear element feeds the same map through the same collector.
        root.elements("Linear").forEach { linear ->
            linear.children("TrackingEvents").forEach { events ->
                events.childNodes.let { nodes -> for (i in 0 until nodes.length) collector(nodes.item(i)) }
            }
            // Each Linear that has VideoClicks overwrites model.videoClicks, so the last one in
            // document order wins.
            linear.children("VideoClicks").firstOrNull()?.let { clicks ->
                model.videoClicks = VideoClicks(
                    clickThrough = clicks.children("ClickThrough").firstOrNull()?.text(),
                    clickTrackings = clicks.children("ClickTracking").map { it.text() },
                    customClicks = clicks.children("CustomClick").map { it.text() },
                )
            }
        }
        model.trackingEvents = trackingEvents

        model.companions = root.elements("Companion").map { element ->
            VastCompanion().also { companion ->
                val handler = VastChildNodeHandler(companion)
                // The handler receives every child node, text and comment nodes included, not only
                // elements.
                element.childNodes.let { nodes -> for (i in 0 until nodes.length) handler(nodes.item(i)) }
            }
        }

        if (!MediaAttacher.attachMedia(model, mediaPicker)) {
            throw PrivonorException("VAST has no playable media file")
        }
        return model
    }

    /**
     * The cast holds because getElementsByTagName returns only element nodes.
     */
    private fun Element.elements(name: String): List<Element> =
        getElementsByTagName(name).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    /**
     * Unlike elements(), this looks only at direct children and skips non-element nodes.
     */
    private fun Element.children(name: String): List<Element> =
        childNodes.let { nodes ->
            (0 until nodes.length).map { nodes.item(it) }
                .filter { it.nodeType == Node.ELEMENT_NODE && it.nodeName == name }
                .map { it as Element }
        }

    /**
     * textContent joins the text of all descendants, so text inside a CDATA section is included
     * before trimming.
     */
    private fun Element.text(): String = textContent.orEmpty().trim()

    /**
     * A missing or non-numeric bitrate, width or height becomes 0. The flags are true only for the
     * exact text "true", so "TRUE" or "1" gives false.
     */
    private fun Element.toMediaFile() = VastMediaFile(
        value = text(),
        id = attr("id"),
        delivery = attr("delivery"),
        type = attr("type"),
        bitrate = attr("bitrate")?.toIntOrNull() ?: 0,
        width = attr("width")?.toIntOrNull() ?: 0,
        height = attr("height")?.toIntOrNull() ?: 0,
        scalable = attr("scalable") == "true",
        maintainAspectRatio = attr("maintainAspectRatio") == "true",
        apiFramework = attr("apiFramework"),
    )

    /**
     * getAttribute returns "" for a missing attribute, so hasAttribute is what tells absent (null)
     * apart from empty.
     */
    private fun Element.attr(name: String): String? = if (hasAttribute(name)) getAttribute(name) else null
}
