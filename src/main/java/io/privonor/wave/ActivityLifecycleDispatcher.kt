/*
 * Logs each Activity lifecycle event and then forwards it to every registered
 * ActivityEventListener. Saved-instance-state events are not forwarded. Listeners sit in a
 * copy-on-write set, so a listener added twice is stored once. Each forEach walks a snapshot, so a
 * listener added during a dispatch only gets later events. isRegistered is a shared flag that this
 * class never reads or writes.
 */
package io.privonor.wave

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet

internal class ActivityLifecycleDispatcher : Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily, on the first event or the first addCallback.
     */
    private val callbacks: CopyOnWriteArraySet<ActivityEventListener> by lazy {
        CopyOnWriteArraySet()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Logger.logInfo("ActivityHandler#onActivityCreated: ${activity.componentName}")
        callbacks.forEach { it.onActivityCreated(activity) }
    }

    override fun onActivityStarted(activity: Activity) {
        Logger.logInfo("ActivityHandler#onActivityStarted: ${activity.componentName}")
        callbacks.forEach { it.onActivityStarted(activity) }
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.logInfo("ActivityHandler#onActivityResumed: ${activity.componentName}")
        callbacks.forEach { it.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        Logger.logInfo("ActivityHandler#onActivityPaused: ${activity.componentName}")
        callbacks.forEach { it.onActivityPaused(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        Logger.logInfo("ActivityHandler#onActivityStopped: ${activity.componentName}")
        callbacks.forEach { it.onActivityStopped(activity) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // unused
    }

    override fun onActivityDestroyed(activity: Activity) {
        Logger.logInfo("ActivityHandler#onActivityDestroyed: ${activity.componentName}")
        callbacks.forEach { it.onActivityDestroyed(activity) }
    }

    fun addCallback(callback: ActivityEventListener) {
        callbacks.add(callback)
    }

    companion object {
        @JvmField
        var isRegistered = false
    }
}
