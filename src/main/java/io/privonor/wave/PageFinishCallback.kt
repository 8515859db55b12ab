/*
 * Runs when a page finishes loading in the MRAID engine. It sends the ready event, pauses the web
 * view when there is no listener, and forwards the page-finished callback.
 */
package io.privonor.wave

class PageFinishCallback(
    private val engine: MraidEngine,
    private val listener: WebClientCallbacks?,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        if (engine.readyFlag.get()) {
            engine.executeJavascript("privonorBridge.notifyReadyEvent();")
        }
        engine.apply {
            if (listener == null) {
                Logger.logDebug("MraidEngine#pauseLoading: onPause")
                webView?.onPause()
            }
            // The callback is forwarded only if errorFlag was false. When a listener exists, the
            // flag is set to true, so a second finish is not forwarded. With no listener, the flag
            // is reset to false.
            if (!errorFlag.getAndSet(listener != null)) {
                Logger.logDebug("MraidEngine#handleOnPageFinish: calling client for pageFinished")
                listener?.onPageCommitVisible(webView, url)
            }
        }
    }
}
