/*
 * Returns the Int at a numeric index of the JSONArray, throwing ClassCastException on mismatched
 * types.
 */
package io.privonor.wave

import org.json.JSONArray

internal class IntElementGetter(private val array: JSONArray) : (Any?) -> Int {
    override fun invoke(input: Any?) = array.get((input as Number).toInt()) as Int
}
