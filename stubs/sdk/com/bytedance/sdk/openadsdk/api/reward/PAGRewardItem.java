// Stand-in for the Pangle SDK: PAGRewardItem, written from the project's callers only
// (RewardedInteractionListener reads its amount).
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardItem {

    private final int rewardAmount;

    public PAGRewardItem(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}
