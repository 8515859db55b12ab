// Stand-in for the Mintegral SDK: MBBidRewardVideoHandler, written from the project's callers only
// (MintegralAdapter). A load with a non-empty bid token succeeds (campaign, then video loaded), an empty
// one fails (onVideoLoadFail); showFromBid reports show, video complete and close on the caller's thread.
package com.mbridge.msdk.out;

import android.content.Context;

public class MBBidRewardVideoHandler {

    private final MBridgeIds ids;
    private RewardVideoListener listener;
    private volatile boolean bidReady = false;

    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String bidToken) {
        bidReady = bidToken != null && !bidToken.isEmpty();
        if (listener == null) {
            return;
        }
        if (bidReady) {
            listener.onLoadSuccess(ids);
            listener.onVideoLoadSuccess(ids);
        } else {
            listener.onVideoLoadFail(ids, "No bid token to load");
        }
    }

    public boolean isBidReady() {
        return bidReady;
    }

    public void showFromBid() {
        if (listener == null) {
            return;
        }
        if (!bidReady) {
            listener.onShowFail(ids, "No ad loaded");
            return;
        }
        bidReady = false;
        listener.onAdShow(ids);
        listener.onVideoComplete(ids);
        listener.onAdClose(ids, new RewardInfo());
    }
}
