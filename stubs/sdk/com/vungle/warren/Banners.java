// Stand-in for the Vungle SDK: Banners, written from the project's callers only (VungleAdapter,
// BannerLoadCallback). Loads follow Vungle's rules (a non-empty markup after init) and report on the main
// thread as the SDK does (the adapter shows the view from onAdLoad); a loaded markup gives a
// banner view, built on the context given to init; any size can be played.
package com.vungle.warren;

import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

public class Banners {

    public static boolean canPlayAd(String placementId, String markup, AdConfig.AdSize adSize) {
        return Vungle.canPlayAd(placementId, markup);
    }

    public static void loadBanner(String placementId, String markup, BannerAdConfig config, LoadAdCallback callback) {
        VungleException error = Vungle.load(placementId, markup);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) {
                callback.onAdLoad(placementId);
            } else {
                callback.onError(placementId, error);
            }
        });
    }

    public static VungleBanner getBanner(String placementId, String markup, BannerAdConfig config, PlayAdCallback callback) {
        if (!Vungle.canPlayAd(placementId, markup)) {
            return null;
        }
        return new VungleBanner(Vungle.context, placementId, callback);
    }
}
