/*
 * Handles a downloaded TCF config. It clears the repository's loading flag, and for a non-null
 * config it stores the config in the model, saves the model's JSON in preferences and marks the
 * updated consent screen to be shown.
 */
package io.privonor.wave

internal class TcfConfigSuccessCallback(
    private val repository: ConsentManager,
    private val model: TcfModel
) : (String?) -> Unit {
    override fun invoke(tcfConfig: String?) {
        repository.isLoading.set(false)
        Logger.logInfo("TCFRepository#onSuccess: receive tcfConfig but isNull? ${tcfConfig == null}")
        // A failed download leaves the stored model as it was.
        if (tcfConfig == null) return
        model.rawConfig = tcfConfig
        // A failure while saving is logged and reported, and the consent-screen flag below is
        // still set.
        try {
            val editor = repository.pref.getPreferences().edit()
            editor.putString("io.privonor_TCF_MODEL", model.toJSONString())
            editor.apply()
        } catch (e: Exception) {
            Logger.logWarning("tryOptional WARNING", e)
            if (SdkHolder.isInitialized()) {
                SdkHolder.sentryReporter.reportError("TRY_OPTIONAL", e, LogLevel.WARNING)
            } else {
                Logger.logInfo("Please make sure you call PrivonorWave.initialize(applicationContext);")
            }
        }
        val editor = repository.pref.getPreferences().edit()
        editor.putBoolean("io.privonor_NEED_TO_SHOW_UPDATED_CONSENT_SCREEN", true)
        editor.apply()
    }
}
