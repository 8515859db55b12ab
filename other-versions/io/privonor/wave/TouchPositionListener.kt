package io.privonor.wave

import android.view.MotionEvent
import android.view.View

/**
 * A [View.OnTouchListener] that tracks the position where a touch event (specifically, an "up" action)
 * occurs on a view. The raw screen coordinates of the tap are stored in the
 * [AdPlaybackViewModel]'s touch position.
 *
 * @param viewModel The [AdPlaybackViewModel] in which the captured touch coordinates are stored.
 */
internal class TouchPositionListener(private val viewModel: AdPlaybackViewModel) :
    View.OnTouchListener {
    /**
     * Called when a touch event is dispatched to a view.
     * When an `ACTION_UP` event occurs, it captures the raw X and Y coordinates of the
     * touch on the screen and sets them on the view model's touch position.
     *
     * @param v The view the touch event has been dispatched to.
     * @param event The [MotionEvent] object containing full information about the event.
     * @return `false` always, indicating that the event should continue to be processed
     *         by other listeners or the underlying view. This listener only observes the touch.
     */
    override fun onTouch(v: View, event: MotionEvent?): Boolean {
        // Only the final pointer lifting is recorded. rawX and rawY are screen coordinates, not
        // relative to v. A null event is ignored.
        if (event != null && event.actionMasked == MotionEvent.ACTION_UP) {
            val x = event.rawX
            val y = event.rawY
            viewModel.touchPosition.set(x, y)
        }
        // Returning false leaves the touch to the view, so its own click handling still runs.
        return false
    }
}
