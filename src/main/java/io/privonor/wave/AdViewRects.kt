/*
 * Keeps pixel and dip copies of four rectangles: screen, root view, current ad and default ad.
 * updateRect picks a pair by source key, sets the pixel rect from position and size, then derives
 * the dip rect from it using density.
 */
package io.privonor.wave

import android.graphics.Rect

internal class AdViewRects(
    val density: Float,
    val screenRect: Rect = Rect(),
    val screenRectDips: Rect = Rect(),
    val rootViewRect: Rect = Rect(),
    val rootViewRectDips: Rect = Rect(),
    val currentAdRect: Rect = Rect(),
    val currentAdRectDips: Rect = Rect(),
    val defaultAdRect: Rect = Rect(),
    val defaultAdRectDips: Rect = Rect()
) {
    fun updateRect(sourceStr: String, left: Int, top: Int, width: Int, height: Int) {
        // Unknown source keys return early and leave every rect unchanged.
        var (pxRect, dipRect) = when (sourceStr) {
            "current_view" -> currentAdRect to currentAdRectDips
            "default_view" -> defaultAdRect to defaultAdRectDips
            "root_view" -> rootViewRect to rootViewRectDips
            "screen" -> screenRect to screenRectDips
            else -> null
        } ?: return
        pxRect.set(left, top, (width + left), (height + top))
        dipRect.set(
            toDips(pxRect.left, density),
            toDips(pxRect.top, density),
            toDips(pxRect.right, density),
            toDips(pxRect.bottom, density)
        )
    }

    fun describeRect(rect: Rect): String = "${rect.width()}, ${rect.height()}"

    /**
     * Adds 0.5 before truncating, so non-negative values round half up: 301 px at density 2.0
     * gives 150.5 + 0.5 = 151.
     */
    fun toDips(px: Int, density: Float) = ((px / density + .5).toInt())
}
