/*
 * Turns a throwable's stack trace into a JSON frames array for error reports; it only serializes,
 * and every fromJson throws. Each frame records the method, class, file, line and an in_app flag,
 * which is set when ProcessUtils.isForeignPackage rejects the class name.
 */
package io.privonor.wave

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayDeque
import java.util.Deque

internal class StackTraceData(throwable: Throwable) :
    JsonWrapper<StackTraceData>(StackTraceData) {

    companion object : JsonConverter<StackTraceData> {
        override fun toJson(value: StackTraceData): JSONObject {
            val frames = value.frames
            val framesJson = JSONArray()
            // An ArrayDeque iterates from head to tail, so the JSON array keeps the deque's order.
            for (frame in frames) {
                framesJson.put(frame.toJSONObject())
            }
            return JSONObject().put("frames", framesJson)
        }

        override fun fromJson(json: JSONObject?): StackTraceData {
            throw JSONException("Unsupported")
        }
    }

    val frames: Deque<StackFrame> = ArrayDeque()

    /**
     * stackTrace lists the innermost call first, and push inserts at the head, so a trace [c, b,
     * a] ends up as a, b, c: outermost call first.
     */
    init {
        throwable.stackTrace.forEach { stackTraceElement ->
            frames.push(StackFrame(stackTraceElement))
        }
    }

    class StackFrame(stackTraceElement: StackTraceElement) :
        JsonWrapper<StackFrame>(StackFrame) {

        companion object : JsonConverter<StackFrame> {
            override fun toJson(value: StackFrame): JSONObject {
                return JSONObject()
                    .put("function", value.function)
                    .put("module", value.module)
                    .put("filename", value.filename)
                    .put("abs_path", value.absPath)
                    .put("lineno", value.lineno)
                    .put("in_app", value.inApp)
            }

            override fun fromJson(json: JSONObject?): StackFrame {
                throw JSONException("Unsupported")
            }
        }

        val function = stackTraceElement.methodName

        val module = stackTraceElement.className

        /**
         * absPath and filename both take fileName because StackTraceElement holds no full path.
         * Both are null when the file is unknown, and JSONObject.put with null leaves the key out.
         */
        val absPath = stackTraceElement.fileName

        val filename = stackTraceElement.fileName

        /**
         * lineNumber is negative when unknown, and -2 for a native method.
         */
        val lineno = stackTraceElement.lineNumber

        val inApp = !ProcessUtils.isForeignPackage(module)
    }

}
