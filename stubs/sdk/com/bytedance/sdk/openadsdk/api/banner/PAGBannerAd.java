// Stand-in for the Pangle SDK: PAGBannerAd, written from the project's callers only (PangleAdapter).
// After init, a load with a non-empty ad string succeeds (onAdLoaded), anything else fails (onError), on the
// main thread as the SDK delivers them (the adapter attaches the view from onAdLoaded). The
// banner view is built on the context given to init and reports the ad shown once it is attached to a window.
package com.bytedance.sdk.openadsdk.api.banner;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PAGBannerAd {

    private PAGBannerAdInteractionListener interactionListener;
    private BannerView bannerView;

    private PAGBannerAd() {
    }

    public static void loadAd(String placementId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!PAGSdk.isInitSuccess()) {
                listener.onError(-1, "SDK not initialized");
            } else if (request.getAdString() == null || request.getAdString().isEmpty()) {
                listener.onError(-2, "No ad string to load");
            } else {
                listener.onAdLoaded(new PAGBannerAd());
            }
        });
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public View getBannerView() {
        if (bannerView == null) {
            bannerView = new BannerView();
        }
        return bannerView;
    }

    public void destroy() {
        interactionListener = null;
    }

    private class BannerView extends FrameLayout {
        private boolean shown = false;

        BannerView() {
            super(PAGSdk.getContext());
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (!shown && interactionListener != null) {
                shown = true;
                interactionListener.onAdShowed();
            }
        }
    }
}
