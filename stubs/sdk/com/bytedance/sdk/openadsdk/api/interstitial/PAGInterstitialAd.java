// Stand-in for the Pangle SDK: PAGInterstitialAd, written from the project's callers only (PangleAdapter).
// After init, a load with a non-empty ad string succeeds (onAdLoaded), anything else fails (onError);
// show reports showed and dismissed on the caller's thread, with or without an Activity.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGInterstitialAd {

    private PAGInterstitialAdInteractionListener interactionListener;

    private PAGInterstitialAd() {
    }

    public static void loadAd(String placementId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        if (!PAGSdk.isInitSuccess()) {
            listener.onError(-1, "SDK not initialized");
        } else if (request.getAdString() == null || request.getAdString().isEmpty()) {
            listener.onError(-2, "No ad string to load");
        } else {
            listener.onAdLoaded(new PAGInterstitialAd());
        }
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void show(Activity activity) {
        if (interactionListener != null) {
            interactionListener.onAdShowed();
            interactionListener.onAdDismissed();
        }
    }
}
