package io.privonor.wave

import java.util.Locale
import kotlin.comparisons.compareValues

class VendorNameComparator<T>: Comparator<Pair<IabVendorNetworkCache, Vendor>> {
    override fun compare(
        o1: Pair<IabVendorNetworkCache, Vendor>,
        o2: Pair<IabVendorNetworkCache, Vendor>
    ): Int {
        // Compares names case-insensitively using Locale.ROOT. A null vendor name throws
        // NullPointerException.
        return compareValues(
            o1.second.name!!.lowercase(Locale.ROOT),
            o2.second.name!!.lowercase(Locale.ROOT)
        )
    }
}
