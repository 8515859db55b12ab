/*
 * Handles the config response for the shared ConsentManager. On failure it logs, clears isLoading
 * and reports the error. On success it saves the fetch time, and when the response has a tcf
 * section it builds a TcfModel and stores the config version. It then either passes the config URL
 * to CmpConfigCallback or clears isLoading.
 */
package io.privonor.wave

import com.squareup.wire.GrpcCall
import io.privonor.wave.api.config.service.v1.Config
import io.privonor.wave.api.config.service.v1.TCF
import java.io.IOException

internal class TcfConfigCallback<S : Any>(private val repository: ConsentManager) : GrpcCall.Callback<S, Config> {

	override fun onFailure(
		call: GrpcCall<S, Config>,
		exception: IOException,
	) {
		Logger.logError("TCFRepository#onFailure: error calling config", exception)

		// Every path that ends in this class clears isLoading. Only the branch that issues the
		// HTTP request leaves it set.
		repository.isLoading.set(false)

		repository.sentryReport.reportError(
			"CMP_CONFIG_REQUEST_FAILED",
			exception,
			null,
		)
	}

	override fun onSuccess(
		call: GrpcCall<S, Config>,
		response: Config,
	) {
		// The fetch time is saved even when the response has no tcf section.
		val lastUpdate = System.currentTimeMillis()
		val editor = repository.pref.getPreferences().edit()
		editor.putLong("io.privonor_LAST_UPDATE_OF_CONFIG", lastUpdate)
		editor.apply()

		val tcfConfig: TCF? = response.tcf

		if (tcfConfig == null) {
			Logger.logInfo("TCFRepository#onSuccess: no config in response")
			repository.isLoading.set(false)
			return
		} else {
			Logger.logInfo("TCFRepository#onSuccess: constructing TCF Model")
			val tcfModel: TcfModel = TcfModel(tcfConfig, null, null)

			// The version is written only when config_version is present. Otherwise the previously
			// stored value stays.
			tcfConfig.config_version?.toInt()?.let { version ->
				val versionEditor = repository.pref.getPreferences().edit()
				versionEditor.putInt("io.privonor_CURRENT_CONFIG_VERSION", version)
				versionEditor.apply()
			}

			val configUrl: String? = tcfConfig.config_url
			val privonorTcfCallback = TcfConfigSuccessCallback(repository, tcfModel)
			Logger.logInfo("TCFRepository#getAdditionalConfig: calling url: $configUrl")
			// The additional config is requested only when a URL is present; without one, loading
			// ends here.
			if (configUrl != null) {
				val callback = CmpConfigCallback(configUrl, privonorTcfCallback, repository)

				repository.httpClient.request(
					url = configUrl,
					callback = callback,
				)
			} else {
				repository.isLoading.set(false)
			}
		}
	}
}
