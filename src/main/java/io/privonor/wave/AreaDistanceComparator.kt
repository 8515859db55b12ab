/*
 * Orders VAST media files by how far width × height lies from targetArea, nearest first. For
 * example, with a target of 1000, 30×30 (distance 100) sorts before 40×40 (distance 600).
 */
package io.privonor.wave

import kotlin.math.abs

internal class AreaDistanceComparator(private val targetArea: Int) : Comparator<VastMediaFile> {
    override fun compare(file1: VastMediaFile, file2: VastMediaFile): Int {
        val area1 = file1.width * file1.height
        val area2 = file2.width * file2.height

        val distance1 = abs(area1 - targetArea)
        val distance2 = abs(area2 - targetArea)

        return when {
            distance1 < distance2 -> -1
            distance1 > distance2 -> 1
            else -> 0
        }
    }
}
