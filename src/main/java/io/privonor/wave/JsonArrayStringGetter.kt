/*
 * Returns the element at an index of a JSONArray as a String. Any other element type throws
 * ClassCastException.
 */
package io.privonor.wave

import org.json.JSONArray

class JsonArrayStringGetter(private val array: JSONArray) : Function1<Int, String> {
    override fun invoke(index: Int): String {
        return array.get(index) as String
    }
}
