/*
 * Clickable text span for the consent screen that hands its URL to the view model when tapped, and
 * draws the link in a configured color without an underline.
 */
package io.privonor.wave

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.content.ContextCompat

internal class UrlClickableSpan(
    private val viewModel: TcfConsentViewModel,
    private val textUrl: String
) : ClickableSpan() {

    override fun onClick(widget: View) {
        viewModel.postUrl(textUrl)
    }

    override fun updateDrawState(ds: TextPaint) {
        // The color is looked up from the application context held by the view model, so the span
        // needs no context of its own.
        ds.color = ContextCompat.getColor(viewModel.getApplication(), R.color.privonorTcfChangeChoicesTextColor)
        ds.isUnderlineText = false
    }
}
