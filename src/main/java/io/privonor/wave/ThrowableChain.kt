/*
 * Turns a throwable and its chain of causes into JSON. The constructor walks the cause links,
 * outermost first, into a deque of entries; each entry splits the class name into package and
 * simple name and keeps the message and stack trace data. The converters write the entries under
 * "values" with "type", "value", "stacktrace" and an optional "module", while reading back from
 * JSON always throws.
 */
package io.privonor.wave

import java.util.ArrayDeque
import java.util.Deque
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ThrowableChain(t: Throwable) : JsonWrapper<ThrowableChain>(JSON) {

    val causes: Deque<ThrowableEntry> = ArrayDeque()

    init {
        // compare references, not content. This can happen, `t.cause == t`!
        val visited = HashSet<Throwable>()
        var current: Throwable? = t
        // The visited set ends the walk when a throwable repeats, so a chain A -> B -> A gives two
        // entries instead of looping forever.
        while (current != null && current !in visited) {
            causes.add(ThrowableEntry(current))
            visited.add(current)
            current = current.cause
        }
    }

    companion object {
        val JSON: JsonConverter<ThrowableChain> = object : JsonConverter<ThrowableChain> {
            override fun toJson(value: ThrowableChain) = value.run {
                JSONObject().put(
                    "values", JSONArray().apply {
                        causes.forEach {
                            put(it.toJSONObject())
                        }
                    }
                )
            }

            override fun fromJson(json: JSONObject?): ThrowableChain {
                throw JSONException("Unsupported")
            }
        }
    }

    class ThrowableEntry(throwable: Throwable) : JsonWrapper<ThrowableEntry>(JSON) {
        val simpleName: String
        val packageName: String
        val message: String?
        val stackTrace: StackTraceData

        init {
            // Android R8 can shorten class names!
            // The fully qualified class name might not be available
            val qualifiedName = throwable::class.java.name
            val lastDot = qualifiedName.lastIndexOf('.')
            // A name without a dot has no package: "Foo" gives packageName "" and simpleName
            // "Foo", while "java.io.IOException" splits at index 7 into "java.io" and
            // "IOException".
            if (lastDot < 0) {
                packageName = ""
                simpleName = qualifiedName
            } else {
                packageName = qualifiedName.substring(0, lastDot)
                simpleName = qualifiedName.substring(lastDot + 1)
            }
            message = throwable.message
            stackTrace = StackTraceData(throwable)
        }

        companion object {
            val JSON: JsonConverter<ThrowableEntry> = object : JsonConverter<ThrowableEntry> {
                override fun toJson(value: ThrowableEntry) = value.run {
                    JSONObject()
                        .put("type", simpleName)
                        .put("value", message)
                        .put("stacktrace", stackTrace.toJSONObject())
                        .apply {
                            // The empty package of a dotless name is left out, so "module" appears
                            // only when a package exists.
                            if (packageName.isNotBlank()) {
                                put("module", packageName)
                            }
                        }
                }

                override fun fromJson(json: JSONObject?): ThrowableEntry {
                    throw JSONException("Unsupported")
                }
            }
        }
    }

}
