/*
 * Builds the JavaScript strings that native code runs in the ad web view to call the
 * privonorBridge object, and loads the MRAID script text from a raw resource. Each builder is
 * stateless and only formats its arguments into a call string, with rectangles rendered by
 * AdViewRects.describeRect.
 */
package io.privonor.wave

import android.content.Context
import java.util.Locale

internal class MraidScripts {

    /**
     * Sizes the buffer from available() and fills it with one read call; Kotlin's
     * String(ByteArray) decodes the bytes as UTF-8.
     */
    fun readMraidScript(context: Context): String =
        context.resources.openRawResource(R.raw.mraid).use { inputStream ->
            val mraidJs = ByteArray(inputStream.available())
            inputStream.read(mraidJs)
            String(mraidJs)
                // plain-text replacements; the patterns are not applied as regular expressions
                .replace("(?m)^\\s+", "")
                .replace("(?m)^//.*(?=\\n)", "")
        }

    fun sizeChangeScript(mraidMetrics: AdViewRects): String =
        "privonorBridge.notifySizeChangeEvent(${
            mraidMetrics.describeRect(
                mraidMetrics.currentAdRectDips
            )
        });"

    fun nativeCallCompleteScript(method: MraidCommand): String =
        "window.privonorBridge.nativeCallComplete('${method.command}')"

    fun setSupportsScript(
        sms: Boolean,
        tel: Boolean,
        calendar: Boolean,
        storePicture: Boolean,
        inlineVideo: Boolean
    ): String = "privonorBridge.setSupports($sms, $tel, $calendar, $storePicture, $inlineVideo)"

    fun stateScript(state: RenderState): String =
        "privonorBridge.setState('${state.toString().lowercase(Locale.US)}')"

    /**
     * Sends four rectangles in a fixed order: screen size, max size taken from the root view, then
     * the current and the default ad position.
     */
    fun screenSizeScript(mraidMetrics: AdViewRects): String =
        "privonorBridge.setScreenSize(${mraidMetrics.describeRect(mraidMetrics.screenRectDips)});" +
                "privonorBridge.setMaxSize(${mraidMetrics.describeRect(mraidMetrics.rootViewRectDips)});" +
                "privonorBridge.setCurrentPosition(${mraidMetrics.describeRect(mraidMetrics.currentAdRectDips)});" +
                "privonorBridge.setDefaultPosition(${mraidMetrics.describeRect(mraidMetrics.defaultAdRectDips)});"

}
