// Stand-in for the Pangle SDK: PAGBannerAdLoadListener, written from the project's callers only
// (PangleAdapter).
package com.bytedance.sdk.openadsdk.api.banner;

public interface PAGBannerAdLoadListener {
    void onAdLoaded(PAGBannerAd ad);

    void onError(int code, String message);
}
