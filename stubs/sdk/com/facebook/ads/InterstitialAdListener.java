// Stand-in for the Meta Audience Network SDK: InterstitialAdListener, written from the project's
// callers only (MetaInterstitialListener).
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
