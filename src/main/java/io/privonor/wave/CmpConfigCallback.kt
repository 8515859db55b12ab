package io.privonor.wave

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class CmpConfigCallback(
    private val configUrl: String,
    private val onResult: (String?) -> Unit,
    private val repository: ConsentManager
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.logError("error retrieving $configUrl", e)
        // Callers learn of the failure before it is reported.
        onResult(null)
        repository.sentryReport.reportError("CMP_CONFIG_FILE_DOWNLOADING_FAILED", e, null)
    }

    override fun onResponse(call: Call, response: Response) {
        // A failed status passes null, as a failed call does, and so does a missing body. The
        // response is closed either way.
        response.use { onResult(if (it.isSuccessful) it.body?.string() else null) }
    }
}
