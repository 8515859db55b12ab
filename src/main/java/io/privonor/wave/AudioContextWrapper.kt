package io.privonor.wave

import android.content.Context
import android.content.ContextWrapper

/**
 * Serves the audio service from the application context instead of this context.
 */
class AudioContextWrapper(base: Context) : ContextWrapper(base) {
	
	/**
	 * Only the audio service is redirected; every other name goes to the wrapped context.
	 */
	override fun getSystemService(name: String): Any? {
		
		return if (AUDIO_SERVICE == name) {
			applicationContext.getSystemService(name)
		} else {
			super.getSystemService(name)
		}
	}
}
