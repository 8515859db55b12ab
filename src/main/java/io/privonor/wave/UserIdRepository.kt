package io.privonor.wave

import java.util.UUID

internal class UserIdRepository(
    val sharedPrefRepository: SharedPrefRepository
) {

    val userId: String by lazy { loadUserId() }
    val instanceUuid: String by lazy { UUID.randomUUID().toString() }

    /**
     * The ID is generated once and saved to prefs, so later loads return the same value.
     * instanceUuid, by contrast, is new for each instance and never saved.
     */
    fun loadUserId(): String {
        var uniqueID = sharedPrefRepository.getPrefs().getString(USER_ID, null)
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString()
            sharedPrefRepository.put(USER_ID, uniqueID)
        }
        return uniqueID
    }

    private companion object {
        const val USER_ID: String = "io.privonor.wave.USER_ID"
    }

}
