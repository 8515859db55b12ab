// Stand-in for the Pangle SDK: PAGRewardedAd, written from the project's callers only (PangleAdapter).
// After init, a load with a non-empty ad string succeeds (onAdLoaded), anything else fails (onError);
// show reports showed, the earned reward (an amount of 1) and dismissed on the caller's thread, with or
// without an Activity.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGRewardedAd {

    private PAGRewardedAdInteractionListener interactionListener;

    private PAGRewardedAd() {
    }

    public static void loadAd(String placementId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        if (!PAGSdk.isInitSuccess()) {
            listener.onError(-1, "SDK not initialized");
        } else if (request.getAdString() == null || request.getAdString().isEmpty()) {
            listener.onError(-2, "No ad string to load");
        } else {
            listener.onAdLoaded(new PAGRewardedAd());
        }
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void show(Activity activity) {
        if (interactionListener != null) {
            interactionListener.onAdShowed();
            interactionListener.onUserEarnedReward(new PAGRewardItem(1));
            interactionListener.onAdDismissed();
        }
    }
}
