// Stand-in for the Pangle SDK: PAGRewardedAdLoadListener, written from the project's callers only
// (PangleAdapter).
package com.bytedance.sdk.openadsdk.api.reward;

public interface PAGRewardedAdLoadListener {
    void onAdLoaded(PAGRewardedAd ad);

    void onError(int code, String message);
}
