/*
 * Reads a JSONArray element by index as an Int; non-integer indexes are truncated.
 */
package io.privonor.wave

import org.json.JSONArray

internal class JsonIntArrayGetter(private val array: JSONArray) : (Number) -> Int {
    override fun invoke(index: Number) = array[index.toInt()] as Int
}
