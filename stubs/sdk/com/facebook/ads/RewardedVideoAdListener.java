// Stand-in for the Meta Audience Network SDK: RewardedVideoAdListener, written from the project's
// callers only (MetaRewardedAdListener).
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
