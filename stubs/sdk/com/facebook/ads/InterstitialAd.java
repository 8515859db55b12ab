// Stand-in for the Meta Audience Network SDK: InterstitialAd, written from the project's callers only
// (MetaAdapter). A load with a non-empty bid succeeds (onAdLoaded), an empty one fails (onError); show()
// reports displayed, impression and dismissed on the caller's thread. An ad is never invalidated.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;
    private volatile boolean adLoaded = false;

    /**
     * Both arguments are ignored here; the SDK ties the ad to its placement id.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    /**
     * The listener hears the result before this method returns; the Audience Network SDK returns
     * at once and reports the load later.
     */
    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        adLoaded = config.bid != null && !config.bid.isEmpty();
        if (listener == null) {
            return;
        }
        if (adLoaded) {
            listener.onAdLoaded(this);
        } else {
            listener.onError(this, new AdError(1001, "No bid payload to load"));
        }
    }

    public boolean show() {
        if (!adLoaded) {
            return false;
        }
        adLoaded = false;
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            listener.onInterstitialDismissed(this);
        }
        return true;
    }

    public static class InterstitialLoadAdConfig {
        private final InterstitialAdListener listener;
        private final String bid;

        InterstitialLoadAdConfig(InterstitialAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;
        private String bid;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener, bid);
        }
    }
}
