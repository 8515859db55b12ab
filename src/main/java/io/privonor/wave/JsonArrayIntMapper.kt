/*
 * Maps an index to the Int stored at that position of a JSON array.
 */
package io.privonor.wave

import org.json.JSONArray

internal class JsonArrayIntMapper(private val values: JSONArray) : (Int) -> Int {
    override fun invoke(index: Int): Int {
        // get throws JSONException for an index out of range, and the cast throws if the element
        // is not an Int.
        return values.get(index) as Int
    }
}
