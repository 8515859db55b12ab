package io.privonor.wave.ui.adview

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import io.privonor.wave.AdViewModelFactory
import io.privonor.wave.ClickTracking
import io.privonor.wave.CreativeFormat
import io.privonor.wave.EndCardState
import io.privonor.wave.FinishedState
import io.privonor.wave.MainViewState
import io.privonor.wave.MraidUiView
import io.privonor.wave.MraidViewBinding
import io.privonor.wave.InstallPromptState
import io.privonor.wave.R
import io.privonor.wave.SdkHolder
import io.privonor.wave.TrackingEvent
import io.privonor.wave.VastAdView
import io.privonor.wave.VideoCloseController
import io.privonor.wave.ViewModelAdController
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.openUrl

/**
 * Shows a cached interstitial or rewarded ad full screen: an MRAID page or a VAST video with its
 * end card and install prompt. Started by DefaultAdAdapter.showAd with the creative format, the
 * placement id and the placement type as extras.
 */
class WaveAdViewActivity : AppCompatActivity() {

    private lateinit var binding: MraidViewBinding
    private lateinit var viewModel: ViewModelAdController
    private lateinit var timer: VideoCloseController
    private lateinit var adView: MraidUiView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mraid_view)
        binding = MraidViewBinding(
            findViewById(R.id.rootLayout),
            findViewById(R.id.mainLayout),
            findViewById(R.id.adContainer),
            findViewById(R.id.infoLayout),
            findViewById(R.id.backgroundView),
            findViewById(R.id.videoPlayer2),
            findViewById(R.id.adImageHolder),
            findViewById(R.id.videoFrame),
            findViewById(R.id.installPrompt),
            findViewById(R.id.countdownClose),
            findViewById(R.id.progressBar),
            findViewById(R.id.mute),
            findViewById(R.id.close),
            findViewById(R.id.skipVideo),
            findViewById(R.id.infoButton)
        )

        // The view model's saved state reads these keys, so the launcher's extras are put under
        // them.
        val args = bundleOf(
            AdViewModelFactory.KEY_AD_VIEW_TYPE to intent.getStringExtra(EXTRA_AD_VIEW_TYPE),
            "placementId" to intent.getStringExtra(EXTRA_PLACEMENT_ID),
            "placementType" to intent.getIntExtra(EXTRA_PLACEMENT_TYPE, 0)
        )
        viewModel = ViewModelProvider(this, AdViewModelFactory(this, args))[ViewModelAdController::class.java]

        timer = VideoCloseController(binding, viewModel)
        val engine = SdkHolder.mraidEngine
        adView = if (viewModel.creativeFormat == CreativeFormat.VAST) {
            VastAdView(viewModel, binding, engine, timer)
        } else {
            MraidUiView(viewModel, binding, engine, timer)
        }
        adView.prepareMainView()

        viewModel.responseData.observe(this) { adView.showMainView() }
        viewModel.vastData.observe(this) { adView.onStateEntered(EndCardState) }
        viewModel.adStateData.observe(this) { adView.onStateEntered(InstallPromptState) }
        viewModel.adLiveData.observe(this) {
            adView.reportViewMetrics()
            adView.scheduleCloseUpdate()
        }
        viewModel.urlData.observe(this) { openUrl(it) }
        viewModel.closeData.observe(this) { finish() }

        binding.close.setOnClickListener { onCloseClick() }
    }

    private fun onCloseClick() {
        viewModel.trackEvent(
            ClickTracking("CLOSE", viewModel.buildClickExtras(viewModel.toClickLocation(viewModel.viewState)))
        )
        // The end card or install prompt may still follow; only FinishedState closes the ad.
        val next = adView.resolveNextState(viewModel.viewState)
        if (next == FinishedState) {
            viewModel.close()
        } else {
            adView.onStateChanged(next)
        }
    }

    override fun onDestroy() {
        timer.stop()
        if (isFinishing) {
            // The engine is shared: its WebView is freed for the next ad.
            SdkHolder.mraidEngine.destroyWebView()
            viewModel.getCachedAd()?.adResponse?.let { response ->
                SdkHolder.notifyRepository.notifyClosed(response)
                // Only a watched ad pays: a video that went on from its main view to the end card
                // or later, or an MRAID ad whose 10 s close countdown ran out.
                val watched = viewModel.viewState !is MainViewState ||
                    viewModel.creativeFormat != CreativeFormat.VAST && viewModel.stateHandler.elapsedMillis.get() > 10_000
                if (watched && response.placement.type == PlacementType.VIDEO_REWARDED) {
                    viewModel.onVolumeChanged(response.placement.reward?.amount)
                    viewModel.trackEvent(TrackingEvent("REWARD_DELIVERED"))
                }
            }
        }
        super.onDestroy()
    }

    private companion object {
        const val EXTRA_AD_VIEW_TYPE = "adViewType"
        const val EXTRA_PLACEMENT_ID = "Privonor_Ad_Placement_Id"
        const val EXTRA_PLACEMENT_TYPE = "Privonor_Ad_Placement_Type"
    }
}
