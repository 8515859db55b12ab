/*
 * Orders GvlDetailModel values by ascending id, comparing them with compareValues.
 */
package io.privonor.wave

internal class GvlIdComparator : Comparator<GvlDetailModel> {
    override fun compare(a: GvlDetailModel, b: GvlDetailModel): Int {
        return compareValues(
            a.id,
            b.id
        )
    }
}
