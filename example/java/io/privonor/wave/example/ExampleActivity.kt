package io.privonor.wave.example

import android.app.Activity
import android.os.Bundle
import io.privonor.wave.sdk.PrivonorAdListener
import io.privonor.wave.sdk.PrivonorGender
import io.privonor.wave.sdk.PrivonorUserProfile
import io.privonor.wave.sdk.PrivonorWave
import io.privonor.wave.sdk.UserAcquisitionParameters
import java.util.Date

/** The example app: calls PrivonorWave as an app would and prints each call and what came back. */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        say("initialize(application)")
        PrivonorWave.initialize(application)
        say("setUserId(\"example-user-42\")")
        PrivonorWave.setUserId("example-user-42")
        say("setUserProfile(FEMALE, 1990)")
        PrivonorWave.setUserProfile(PrivonorUserProfile(PrivonorGender.FEMALE, 1990))
        say("setUAParameters(network=example-network, channel=example-channel, subId=sub-7)")
        PrivonorWave.setUAParameters(UserAcquisitionParameters("example-network", "example-channel", "sub-7", Date(1_700_000_000_000)))
        say("w(\"example-wrapper\", \"2.0\")")
        PrivonorWave.w("example-wrapper", "2.0")
        say("hasUserConsent() = ${PrivonorWave.hasUserConsent()}")
    }

    fun loadInterstitial(placementId: String, then: (Boolean) -> Unit = {}) {
        say("loadInterstitialAd(\"$placementId\")")
        PrivonorWave.loadInterstitialAd(placementId, object : PrivonorAdListener {
            override fun onComplete(placementId: String) = say("  onComplete($placementId)").also { then(true) }
            override fun onError(exception: Exception) = say("  onError($exception)").also { then(false) }
        })
    }

    companion object {
        fun say(line: String) = println("[example] $line")
    }
}
