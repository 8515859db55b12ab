package io.privonor.wave

/**
 * The activities that host the SDK's screens.
 */
typealias HostActivity = androidx.appcompat.app.AppCompatActivity
