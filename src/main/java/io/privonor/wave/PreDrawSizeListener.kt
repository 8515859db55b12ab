/*
 * Listener that runs once before the first draw. It copies the view's laid-out width and height
 * into the shared Ref holders and the given DisplayMetrics, then passes the view and metrics to
 * onSizeReady.
 */
package io.privonor.wave

import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

internal class PreDrawSizeListener(
    private val view: View,
    private val widthRef: Ref.IntRef,
    private val heightRef: Ref.IntRef,
    private val metrics: android.util.DisplayMetrics,
    private val onSizeReady: (View, DisplayMetrics) -> Unit
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing the listener first means later pre-draw passes do not call it again.
        view.viewTreeObserver.removeOnPreDrawListener(this)
        widthRef.element = view.width
        heightRef.element = view.height
        // The given DisplayMetrics is changed in place to the view's size, not the screen size.
        metrics.widthPixels = widthRef.element
        metrics.heightPixels = heightRef.element
        onSizeReady(view, metrics)
        // Returning true lets the current draw go ahead.
        return true
    }
}
