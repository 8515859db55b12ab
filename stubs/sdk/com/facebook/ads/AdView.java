// Stand-in for the Meta Audience Network SDK: the banner AdView, written from the project's callers only
// (MetaAdapter). A load with a non-empty bid succeeds (onAdLoaded), an empty one fails (onError), on the main
// thread as the SDK delivers them (the adapter shows the view from onAdLoaded); a loaded
// view logs its impression once it is attached to a window.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private AdListener listener;
    private boolean adLoaded = false;
    private boolean impressionLogged = false;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        listener = config.listener;
        adLoaded = config.bid != null && !config.bid.isEmpty();
        impressionLogged = false;
        AdListener loadListener = listener;
        if (loadListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adLoaded) {
                loadListener.onAdLoaded(this);
                if (isAttachedToWindow()) {
                    logImpression();
                }
            } else {
                loadListener.onError(this, new AdError(1001, "No bid payload to load"));
            }
        });
    }

    public void destroy() {
        adLoaded = false;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        logImpression();
    }

    private void logImpression() {
        if (adLoaded && !impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLoggingImpression(this);
        }
    }

    public static class AdViewLoadConfig {
        private final AdListener listener;
        private final String bid;

        AdViewLoadConfig(AdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener listener;
        private String bid;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener, bid);
        }
    }
}
