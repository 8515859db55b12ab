package io.privonor.wave

class VastLoader(private val mediaPicker: BidSelector) {
    fun parseVast(vastXml: String, callback: PrivonorResultsCallback?) {
        // Parsing runs on the IO executor. With a null callback the result is discarded.
        TaskExecutors.getInstance().runCommand(mode = ThreadMode.IO, command = {
            VastParser(mediaPicker).parse(vastXml)
        }, callback = {
            callback?.onComplete(it)
        })
    }
}
