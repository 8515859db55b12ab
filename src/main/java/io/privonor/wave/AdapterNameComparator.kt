/*
 * Orders pairs by the name of their AdditionalVendor, ignoring case in the root locale; the pair's
 * first string plays no part.
 */
package io.privonor.wave

import java.util.Locale
import kotlin.comparisons.compareValues

class AdapterNameComparator: Comparator<Pair<String, AdditionalVendor>> {
    override fun compare(
        o1: Pair<String, AdditionalVendor>,
        o2: Pair<String, AdditionalVendor>
    ): Int {
        // A null vendor name throws NullPointerException at the !! instead of being sorted.
        return compareValues(
            o1.second.name!!.lowercase(Locale.ROOT),
            o2.second.name!!.lowercase(Locale.ROOT)
        )
    }
}
