package io.privonor.wave

import kotlin.properties.Delegates

internal class WrapperPreferences(
    private val prefs: SharedPrefRepository,
    private val executor: ExecutorManager
) {
    /**
     * Only the half that changed is written, and the write is posted to the Default executor, so
     * persistence is asynchronous to the assignment.
     */
    var wrapperProperty: Pair<String, String> by Delegates.observable(
        "native" to "1.1.2"
    ) { _, oldValue: Pair<String, String>, newValue: Pair<String, String> ->
        executor.executeOn(ThreadMode.Default) {
            if (oldValue.first != newValue.first) {
                prefs.put("io.privonor.wave.WRAPPER_NAME", newValue.first)
            }
            if (oldValue.second != newValue.second) {
                prefs.put("io.privonor.wave.WRAPPER_VERSION", newValue.second)
            }
        }
    }

    init {
        // The restore runs before the constructor returns, so a value set right after is not
        // overwritten by it. Restoring fires the observer, which writes back only values
        // differing from the defaults.
        restoreWrapper()
    }

    /**
     * Restores the wrapper information from persistent storage.
     *
     * This function retrieves the stored wrapper name and version from
     * the preferences. If the name or version is not found, it defaults
     * to "native" and "1.1.2" respectively.
     * The retrieved wrapper information is then set.
     */
    private fun restoreWrapper() {
        prefs.getPrefs().let {
            wrapperProperty = (it.getString("io.privonor.wave.WRAPPER_NAME", null) ?: "native") to
                    (it.getString("io.privonor.wave.WRAPPER_VERSION", null) ?: "1.1.2")
        }
    }
}
