package io.privonor.wave

import java.util.Locale
import kotlin.comparisons.compareValues

class AdapterNameComparator<T>: Comparator<Pair<IabVendorNetworkCache, AdditionalVendor>> {
    override fun compare(
        o1: Pair<IabVendorNetworkCache, AdditionalVendor>,
        o2: Pair<IabVendorNetworkCache, AdditionalVendor>
    ): Int {
        // Compares names case-insensitively using Locale.ROOT. A null adapter name throws
        // NullPointerException.
        return compareValues(
            o1.second.name!!.lowercase(Locale.ROOT),
            o2.second.name!!.lowercase(Locale.ROOT)
        )
    }
}
