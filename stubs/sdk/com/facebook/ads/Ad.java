// Stand-in for the Meta Audience Network SDK: the Ad type, written from the project's callers only
// (MetaInterstitialListener, MetaBannerAdListener, MetaRewardedAdListener); they use no member of it.
package com.facebook.ads;

public interface Ad {
}
