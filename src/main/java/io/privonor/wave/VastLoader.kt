/*
 * Parses VAST XML as an IO-mode task, using a new VastParser for each call, and hands the result
 * to the callback when one is given.
 */
package io.privonor.wave

internal class VastLoader(private val mediaPicker: BidSelector) {
    fun parseVast(vastXml: String, callback: PrivonorResultsCallback<MediaModel>?) {
        ExecutorManager.getInstance().executeAndObserve(triggerOn = ThreadMode.IO, command = {
            VastParser(mediaPicker).parse(vastXml)
        }, callback = {
            callback?.onComplete(it)
        })
    }
}
