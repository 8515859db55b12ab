package io.privonor.wave

/**
 * Steps of a full-screen ad view: prepare and show the main view, then move from state to state.
 */
internal interface MraidViewCallbacks {
    fun resolveNextState(state: ViewState): ViewState

    /**
     * Prepares what nextState shows.
     */
    fun onStateEntered(nextState: ViewState)

    fun showMainView()

    fun prepareMainView()

    fun attachTouchListeners()

    fun reportViewMetrics()

    /**
     * Shows nextState.
     */
    fun onStateChanged(nextState: ViewState)
}
