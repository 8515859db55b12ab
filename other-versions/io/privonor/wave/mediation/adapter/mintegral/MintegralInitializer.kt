/*
 * Checks the config for an app id and an app key, applies the privacy flags to the Mintegral SDK,
 * then starts the SDK asynchronously on the UI executor. If the SDK starts, the listener gets an
 * AdapterRegistry that holds rewarded, interstitial and banner adapters, a callback that
 * re-applies privacy settings later, and a bid-info provider. SDK callbacks are moved to the cpu
 * executor before the listener is told. A missing id or key fails at once on the calling thread,
 * and the SDK is not touched.
 */
package io.privonor.wave.mediation.adapter.mintegral

import android.content.Context
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import io.privonor.wave.ad.AdType
import io.privonor.wave.mediation.AdapterManifest
import io.privonor.wave.mediation.adapter.AdapterPrivacyPreference
import io.privonor.wave.mediation.adapter.BidInfo
import io.privonor.wave.mediation.adapter.init.AdapterInitializationConfig
import io.privonor.wave.mediation.adapter.init.AdapterInitializationException
import io.privonor.wave.mediation.adapter.init.AdapterInitializationListener
import io.privonor.wave.mediation.adapter.init.AdapterInitializer
import io.privonor.wave.mediation.adapter.init.AdapterRegistry
import io.privonor.wave.mediation.adapter.mintegral.banner.MintegralBannerAdapter
import io.privonor.wave.mediation.adapter.mintegral.interstitial.MintegralInterstitialAdapter
import io.privonor.wave.mediation.adapter.mintegral.rewarded.MintegralRewardedAdapter
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

class MintegralInitializer : AdapterInitializer() {

    override fun initialize(context: Context,
                            config: AdapterInitializationConfig,
                            listener: AdapterInitializationListener) {
        // appId is required, and config.extra is used as the app key. If either is null, the
        // matching InvalidConfig failure is reported synchronously.
        config.appId?.let { appId ->
            config.extra?.let { appKey ->
                config.privacyPreference.let { privacyPreference ->
                    uiExecutor {
                        MBridgeSDKFactory.getMBridgeSDK()
                            .apply {
                                // A null coppa or doNotSell value leaves the SDK's current setting
                                // alone; only non-null values are pushed.
                                privacyPreference.coppa?.let {
                                    setCoppaStatus(context, it)
                                }

                                privacyPreference.doNotSell?.let {
                                    // The doNotSell preference is applied through the SDK's
                                    // do-not-track setter.
                                    setDoNotTrackStatus(it)
                                }
                            }
                    }
                }

                // Init runs as its own UI task, after the reflective call, so that call happens
                // before initAsync is started.
                uiExecutor {
                    triggerMintegralChannel()

                    MBridgeSDKFactory.getMBridgeSDK().let { sdk ->
                        sdk.initAsync(sdk.getMBConfigurationMap(appId, appKey), context, object :
                            SDKInitStatusListener {
                            override fun onInitFail(msg: String?) {
                                cpuExecutor {
                                    // A null failure message becomes an empty string, because the
                                    // exception needs non-null text.
                                    listener.onFailure(
                                        AdapterInitializationException(msg ?: "")
                                    )
                                }
                            }

                            override fun onInitSuccess() {
                                cpuExecutor {
                                    // The adapters are built only on success, so none exist until
                                    // the SDK reports that it is ready.
                                    listener.onSuccess(
                                        AdapterRegistry(
                                            AdapterManifest.MINTEGRAL,
                                            { updatePrivacySettings(context, it) })
                                        { _, listener ->
                                            listener.onAvailable(BidInfo(BidManager.getBuyerUid(context)))
                                        }
                                            .register(
                                                AdType.VIDEO_REWARDED,
                                                MintegralRewardedAdapter(context)
                                            )
                                            .register(
                                                AdType.INTERSTITIAL,
                                                MintegralInterstitialAdapter(context)
                                            )
                                            .register(AdType.BANNER, MintegralBannerAdapter())
                                    )
                                }
                            }
                        })
                    }
                }
            } ?: listener.onFailure(AdapterInitializationException.InvalidConfig("Extra key not provided"))
        } ?: listener.onFailure(AdapterInitializationException.InvalidConfig("AppId not provided"))
    }

    /**
     * Looks up the declared method "b" that takes a String on the SDK class Aa and invokes it with
     * a fixed argument. Any exception, such as a missing method after an SDK change, is swallowed
     * so that initialization still goes on.
     */
    private fun triggerMintegralChannel() {
        try {
            val commonClass = Aa()
            val method =
                commonClass.javaClass.getDeclaredMethod("b",
                    *arrayOf<Class<*>>(String::class.java))
            // getDeclaredMethod can return non-public methods, and without setAccessible invoking
            // such a method throws IllegalAccessException.
            method.setAccessible(true)
            method.invoke(commonClass, "Y+H6DFttYrPQYcIBi5KwJQKQYrN=")
        } catch (e: Exception) {
            // reflection failures are ignored
        }
    }

    /**
     * Applies the same coppa and doNotSell rules as the first privacy block, also on the UI
     * executor. It returns whatever uiExecutor returns.
     */
    private fun updatePrivacySettings(context: Context, privacyPreference: AdapterPrivacyPreference) =
        uiExecutor {
            MBridgeSDKFactory.getMBridgeSDK()
                .apply {
                    privacyPreference.coppa?.let {
                        setCoppaStatus(context, it)
                    }

                    privacyPreference.doNotSell?.let {
                        setDoNotTrackStatus(it)
                    }
                }
        }
}
