package io.privonor.wave

import android.text.TextUtils

internal object MediaAttacher {

    /**
     * Returns true only when the selector picks a media file with a non-empty value. Otherwise
     * mediaFile is left unchanged.
     */
    fun attachMedia(model: MediaModel, mediaPicker: BidSelector): Boolean {
        if (!hasMedia(model)) {
            return false
        }
        val media = mediaPicker.select(model.mediaFiles)
        return if (media == null || TextUtils.isEmpty(media.value)) {
            false
        } else {
            model.mediaFile = media
            true
        }
    }

    fun hasMedia(model: MediaModel): Boolean {
        return model.mediaFiles.isNotEmpty()
    }
}
