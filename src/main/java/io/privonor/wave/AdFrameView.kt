/*
 * Contract for an ad frame that hands its FrameLayout to a listener and switches its visibility
 * and interactivity.
 */
package io.privonor.wave

import android.widget.FrameLayout

internal interface AdFrameView {
    fun setFrameListener(listener: (FrameLayout) -> Unit)

    fun setVisible(visible: Boolean)

    fun setInteractive(interactive: Boolean)
}
