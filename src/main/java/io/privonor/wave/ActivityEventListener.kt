/*
 * Declares one callback for each Activity lifecycle stage, from created to destroyed, each
 * receiving the Activity concerned.
 */
package io.privonor.wave

import android.app.Activity

internal interface ActivityEventListener {
    fun onActivityCreated(activity: Activity)
    fun onActivityStarted(activity: Activity)
    fun onActivityResumed(activity: Activity)
    fun onActivityPaused(activity: Activity)
    fun onActivityStopped(activity: Activity)
    fun onActivityDestroyed(activity: Activity)
}
