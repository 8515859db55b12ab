// Stand-in for the Meta Audience Network SDK: RewardedVideoAd, written from the project's callers only
// (MetaAdapter). A load with a non-empty bid succeeds (onAdLoaded), an empty one fails (onError); show()
// reports impression, completed and closed on the caller's thread. An ad is never invalidated.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {

    private RewardedVideoAdListener listener;
    private volatile boolean adLoaded = false;

    /**
     * Both arguments are ignored here; the SDK ties the ad to its placement id.
     */
    public RewardedVideoAd(Context context, String placementId) {
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    /**
     * The listener hears the result before this method returns; the Audience Network SDK returns
     * at once and reports the load later.
     */
    public void loadAd(RewardedVideoLoadAdConfig config) {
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
            listener.onLoggingImpression(this);
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        }
        return true;
    }

    public static class RewardedVideoLoadAdConfig {
        private final RewardedVideoAdListener listener;
        private final String bid;

        RewardedVideoLoadAdConfig(RewardedVideoAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;
        private String bid;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(listener, bid);
        }
    }
}
