/*
 * Reads a JSONArray element by index as a String; non-integer indexes are truncated.
 */
package io.privonor.wave

import org.json.JSONArray

internal class JsonStringArrayGetter(private val array: JSONArray) : (Number) -> String {
    override fun invoke(index: Number) = array[index.toInt()] as String
}
