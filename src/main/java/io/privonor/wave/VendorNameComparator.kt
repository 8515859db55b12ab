/*
 * Orders pairs by their Vendor's name, compared case-insensitively in the root locale. A null name
 * throws at !!.
 */
package io.privonor.wave

import java.util.Locale
import kotlin.comparisons.compareValues

internal class VendorNameComparator: Comparator<Pair<String, Vendor>> {
    override fun compare(
        o1: Pair<String, Vendor>,
        o2: Pair<String, Vendor>
    ): Int {
        return compareValues(
            o1.second.name!!.lowercase(Locale.ROOT),
            o2.second.name!!.lowercase(Locale.ROOT)
        )
    }
}
