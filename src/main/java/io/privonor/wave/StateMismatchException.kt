/*
 * An IllegalStateException whose message is the reason followed by the view state.
 */
package io.privonor.wave

internal class StateMismatchException(viewState: ViewState, reason: String) :
    IllegalStateException("$reason: $viewState")
