package io.privonor.wave

import org.json.JSONArray

internal class StringElementGetter(private val array: JSONArray) : (Any?) -> String {
    /**
     * Input must be a Number index. A non-String element throws ClassCastException.
     */
    override fun invoke(input: Any?) = array.get((input as Number).toInt()) as String
}
