// Stand-in for the Pangle SDK: PAGInterstitialAdLoadListener, written from the project's callers only
// (PangleAdapter).
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdLoadListener {
    void onAdLoaded(PAGInterstitialAd ad);

    void onError(int code, String message);
}
