package io.privonor.wave.sdk.banner.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A banner container placed by the publisher in its own layout. It is never added as activity
 * content, and its entry survives the removal of the banner.
 */
class PrivonorBannerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr)
