// Stand-in for the Meta Audience Network SDK: AdListener, written from the project's callers only
// (MetaBannerAdListener and, through the two sub-interfaces, MetaInterstitialListener and MetaRewardedAdListener).
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
