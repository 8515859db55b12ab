/*
 * Builds the view models for a host activity out of members of SdkHolder, making sure the holder
 * is initialized with the activity's application first. For the ad controller, the CreativeFormat
 * name stored under KEY_AD_VIEW_TYPE in the saved state handle picks the state holder and session
 * manager. The handle is filled from defaultArgs or from restored state, so callers must put the
 * ad type there before requesting the model, or create throws. A separate branch builds the
 * consent view model.
 */
package io.privonor.wave

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

internal class AdViewModelFactory(
    val activity: HostActivity,
    defaultArgs: Bundle? = null
) : AbstractSavedStateViewModelFactory(activity, defaultArgs) {

    /**
     * The saved-state base class calls this with a handle already filled, and the result is cast
     * back to the requested type T.
     */
    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle
    ): T {
        // This runs before with(SdkHolder) because the branches below read the application,
        // repositories and executors from the holder.
        if (!SdkHolder.isInitialized()) {
            SdkHolder.initialize(activity.application)
        }
        val viewModel: AndroidViewModel = with(SdkHolder) {
            when {
                // isAssignableFrom is true when modelClass is ViewModelAdController or any of its
                // supertypes, so a request for plain AndroidViewModel also lands in this branch.
                modelClass.isAssignableFrom(ViewModelAdController::class.java) -> {
                    // The value must be the exact name of a CreativeFormat constant, such as
                    // "VAST"; a missing key throws before any model is built.
                    val type = handle.get<String>(KEY_AD_VIEW_TYPE)
                        ?: throw IllegalArgumentException("Missing Ad")
                    // MRAID and VAST are served, UNKNOWN has no ad
                    when (CreativeFormat.valueOf(type)) {
                        // CreativeFormat.valueOf throws for unknown names.
                        CreativeFormat.MRAID -> ViewModelAdController(
                            app = application,
                            metadataRepository = metadataRepository,
                            executor = taskExecutors,
                            notify = NotifyAdapter(notifyRepository),
                            sentry = sentryReporter,
                            stateHandler = SavedPlacementState(handle),
                            adManager = AdSessionManager(
                                metadataRepository = metadataRepository,
                                billingRepository = billingRepository,
                                eventTrackingRepository = eventTrackingRepository,
                                s2sRepository = s2sRepository,
                                notifyRepository = notifyRepository
                            )
                        )

                        // VAST uses VastPlacementState saved state and VastSessionManager,
                        // whose onPageShown does nothing.
                        CreativeFormat.VAST -> {
                            // Only the state holder and the session manager differ from the MRAID
                            // branch; the repositories given to both come from the same holder.
                            ViewModelAdController(
                                app = application,
                                metadataRepository = metadataRepository,
                                executor = taskExecutors,
                                notify = NotifyAdapter(notifyRepository),
                                sentry = sentryReporter,
                                stateHandler = VastPlacementState(handle),
                                adManager = VastSessionManager(
                                    metadataRepository = metadataRepository,
                                    eventTrackingRepository = eventTrackingRepository,
                                    billingRepository = billingRepository,
                                    s2sRepository = s2sRepository,
                                    notifyRepository = notifyRepository
                                )
                            )
                        }

                        // UNKNOWN is a valid enum name, so it passes valueOf and is rejected here
                        // with the same message as a missing key.
                        CreativeFormat.UNKNOWN -> throw IllegalArgumentException("Missing Ad")
                    }
                }

                // The consent model reads nothing from the handle and takes the holder's
                // consentManager as its repository.
                modelClass.isAssignableFrom(TcfConsentViewModel::class.java) ->
                    TcfConsentViewModel(
                        app = activity.application,
                        executor = taskExecutors,
                        tcfRepository = consentManager
                    )

                else -> throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
        // Type erasure means the cast is not checked here; it holds because each branch built a
        // class that modelClass was assignable from.
        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }

    companion object {
        /**
         * Callers put the CreativeFormat name under this key in defaultArgs or in saved state.
         */
        const val KEY_AD_VIEW_TYPE = "adViewType"
    }
}
