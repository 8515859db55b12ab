/*
 * Forwards each path that page script passes to onClick, unchanged, to the listener's onResult.
 */
package io.privonor.wave

import android.webkit.JavascriptInterface

internal class ClickBridge constructor(private val listener: StringResultCallback) {
    @JavascriptInterface
    fun onClick(path: String): Unit {
        listener.onResult(path)
    }
}
