package io.privonor.wave.ui.vast.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A horizontal bar that fills as the close countdown runs.
 */
internal class CountDownView(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    /**
     * The text is not drawn; the bar shows progress of max.
     */
    fun updateProgress(progress: Int, max: Int, text: String) {
        this.max = max
        this.progress = progress
    }
}
