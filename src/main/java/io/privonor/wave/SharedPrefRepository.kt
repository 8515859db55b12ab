/*
 * Wraps one private SharedPreferences file with typed writes, key checks and removal. The file is
 * opened on the first getPrefs call and reused after that. put and remove apply their edits
 * asynchronously, while removeKeys removes all given keys in one commit.
 */
package io.privonor.wave

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit

class SharedPrefRepository(private val context: Context) {

    private val prefsLazy = lazy { context.getSharedPreferences("privonor_programmatic_ref", Context.MODE_PRIVATE) }
    val targetVersion = 2
    fun getPrefs(): SharedPreferences = prefsLazy.value!!

    fun put(key: String, value: Any?) = with(getPrefs()) {
        // The branch follows the runtime type, so an Int is stored with putInt and never as a
        // long. A null or unlisted type throws IllegalArgumentException, and a null value is
        // reported as "Unsupported type: null".
        when (value) {
            is String -> edit { putString(key, value) }
            is Int -> edit { putInt(key, value) }
            is Boolean -> edit { putBoolean(key, value) }
            is Float -> edit { putFloat(key, value) }
            is Long -> edit { putLong(key, value) }
            is Set<*> -> edit { @Suppress("UNCHECKED_CAST") putStringSet(key, value as MutableSet<String>) }
            is JsonWrapper<*> -> edit { putString(key, (value).toJSONString()) }
            else -> throw IllegalArgumentException("Unsupported type: ${value?.javaClass?.simpleName}")
        }
    }


    fun remove(key: String) = getPrefs().edit { remove(key) }

    fun contains(key: String) = getPrefs().contains(key)

    /**
     * Commits the removal synchronously and reports an error if the commit fails.
     */
    fun removeKeys(vararg keys: String) {
        with(getPrefs().edit()) {
            keys.forEach { key -> remove(key) }
            if (!commit()) {
                if (SdkHolder.isInitialized()) {
                    // The keys are joined with semicolons for the tag, so removing "a" and "b"
                    // tags "a;b".
                    SdkHolder.sentryReporter.reportError(
                        "Error removing keys",
                        Exception(),
                        additionalTag = mapOf("keys" to keys.joinToString(";"))
                    )
                } else {
                    if (Log.isLoggable("PrivonorWave", Log.INFO)) {
                        Log.i("PrivonorWave", "Please make sure you call PrivonorWave.initialize(applicationContext);")
                    }
                }
            }
        }
    }
}
