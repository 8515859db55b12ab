/*
 * Fills a VastCompanion from one child element of a VAST companion node, choosing the field by
 * element name and ignoring names it does not know. For tracking events, a TrackingEventCollector
 * fills a fresh map from the element's children, and the whole map is then assigned at once. Text
 * is read from character-data children: single values take the first chunk that is not blank,
 * while HTML joins all non-blank chunks with spaces.
 */
package io.privonor.wave

import org.w3c.dom.CharacterData
import org.w3c.dom.Node

internal class VastChildNodeHandler(private val companion: VastCompanion) : (Node) -> Unit {
  override fun invoke(node: Node) {
    when (node.nodeName) {
      "IFrameResource" -> companion.iframeResource = readText(node)

      "CompanionClickThrough" -> companion.clickThrough = readText(node)

      "TrackingEvents" -> {
        val items = mutableMapOf<String, String>()
        val nodes = node.childNodes
        val eventHandler = TrackingEventCollector(items)

        for (index in 0 until nodes.length) {
          eventHandler(nodes.item(index))
        }

        companion.trackingEvents = items
      }

      "StaticResource" -> {
        companion.staticResource = readText(node)
        // The creativeType attribute becomes the MIME type; it is null when the attribute is
        // absent.
        companion.staticMimeType = node.attributes?.getNamedItem("creativeType")?.nodeValue
      }

      "CompanionClickTracking" -> companion.clickTracking = readText(node)

      "HTMLResource" -> companion.htmlResource = readHtml(node)
    }
  }

  private fun readText(node: Node): String {
    val value = node.childNodes
    var text = ""
    if (value.length > 0) {
      for (index in 0 until value.length) {
        // The cast expects every child to be text or CDATA; any other kind of node throws
        // ClassCastException.
        val cData = value.item(index) as CharacterData
        // The loop stops at the first chunk that is not blank, so "  " followed by CDATA " x "
        // gives "x"; if every chunk is blank, the result is "".
        text = cData.data.trim()
        if (text.isNotEmpty()) break
      }
    }

    return text
  }

  private fun readHtml(node: Node): String {
    val value = node.childNodes
    val content = StringBuilder()
    if (value.length > 0) {
      for (index in 0 until value.length) {
        val cData = value.item(index) as CharacterData
        val text = cData.data.trim()
        if (text.isNotEmpty()) {
          // Chunks are joined with single spaces, so " <p>a</p> " and "b" give "<p>a</p> b".
          if (content.isNotEmpty()) content.append(" ")

          content.append(text)
        }
      }
    }

    return content.toString()
  }
}
