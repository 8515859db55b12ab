// Stand-in for the Pangle SDK: PAGInterstitialAdInteractionListener, written from the project's callers
// only (PangleInterstitialListener).
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
