package io.privonor.wave

internal interface BidSelector {
    /**
     * Returns one VastMediaFile, or null when none fits; what happens on an empty list is up to
     * each implementation.
     */
    fun select(mediaFiles: List<VastMediaFile>): VastMediaFile?
}
