// Stand-in for the Pangle SDK: PAGBannerAdInteractionListener, written from the project's callers only
// (BannerInteractionListener).
package com.bytedance.sdk.openadsdk.api.banner;

public interface PAGBannerAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
