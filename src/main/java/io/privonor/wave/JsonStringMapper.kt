/*
 * Maps an index to the element at that index in the wrapped JSONArray, cast to String, so a
 * non-string element throws ClassCastException.
 */
package io.privonor.wave

import kotlin.jvm.internal.Lambda

import org.json.JSONArray

internal class JsonStringMapper(private val array: JSONArray) :
	Lambda<String>(1),
	Function1<Int, String> {
	override fun invoke(index: Int): String {
		return array.get(index) as String
	}
}
