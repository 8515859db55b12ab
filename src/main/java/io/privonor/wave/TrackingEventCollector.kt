/*
 * Processes one child node at a time while a DOM tree is walked. For each element named
 * "Tracking", it stores the event attribute mapped to the element's text in the caller's events
 * map, and a later entry with the same event replaces an earlier one. Nodes with any other name
 * are ignored.
 */
package io.privonor.wave

import org.w3c.dom.CharacterData
import org.w3c.dom.Node

internal class TrackingEventCollector(
    val events: MutableMap<String, String>
) : (Node) -> Unit {

    override fun invoke(trackingChild: Node) {
        if (trackingChild.nodeName != "Tracking") {
            return
        }
        // getNamedItem returns null when there is no event attribute, which makes this line throw.
        val event = trackingChild.attributes.getNamedItem("event").nodeValue
        val eventContent = with(trackingChild.childNodes) {
            val childCount = length
            if (childCount <= 0) {
                return@with ""
            }
            var i = 0
            var text: String
            // takes the first child whose trimmed text is not empty, else the last child's text
            do {
                val nextIndex = i + 1
                // Each child is cast to CharacterData, so an element child throws
                // ClassCastException. Children ["  ", "abc"] give "abc", and all-blank children
                // give "".
                text = (item(i) as CharacterData).data.trim()
                if (text.isNotEmpty() || nextIndex >= childCount) {
                    break
                }
                i = nextIndex
            } while (true)
            text
        }
        events[event] = eventContent
    }
}
