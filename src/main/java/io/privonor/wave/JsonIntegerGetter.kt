/*
 * Exposes a JSONArray as an index-to-Int function by casting each looked-up element.
 */
package io.privonor.wave

import org.json.JSONArray

class JsonIntegerGetter(private val jsonArray: JSONArray) : (Int) -> Int {

    override fun invoke(index: Int): Int =
            jsonArray.get(index) as Int
}
