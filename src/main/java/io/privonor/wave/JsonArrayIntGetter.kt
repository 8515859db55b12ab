/*
 * Exposes a JSON array as an index-to-Int function; an element that is not an Int throws on the
 * cast.
 */
package io.privonor.wave

import org.json.JSONArray

class JsonArrayIntGetter(private val array: JSONArray) : (Int) -> Int {
    override fun invoke(index: Int): Int {
        return array.get(index) as Int
    }
}
