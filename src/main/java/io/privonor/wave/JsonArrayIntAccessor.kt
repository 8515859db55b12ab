/*
 * Presents a JSONArray as an index-to-Int function by casting each element.
 */
package io.privonor.wave

import org.json.JSONArray

class JsonArrayIntAccessor(val array: JSONArray) : (Int) -> Int {
    override fun invoke(index: Int) = array[index] as Int
}
