/*
 * Converts dp to pixels with the system display density, rounding half up: 10 dp at 2.75 gives 28
 * px.
 */
package io.privonor.wave

import android.content.res.Resources
import android.util.DisplayMetrics

internal object DimensionConverter {
    fun displayMetrics(): DisplayMetrics = Resources.getSystem().displayMetrics

    fun dpToPx(dp: Float): Int = (dp * displayMetrics().density + 0.5f).toInt()
}
