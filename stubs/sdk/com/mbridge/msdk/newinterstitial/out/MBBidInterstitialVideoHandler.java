// Stand-in for the Mintegral SDK: MBBidInterstitialVideoHandler, written from the project's callers only
// (MintegralAdapter). A load with a non-empty bid token succeeds (campaign, then resource loaded), an empty
// one fails (onResourceLoadFail); showFromBid reports show, video complete and close on the caller's thread.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MBBidInterstitialVideoHandler {

    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private volatile boolean bidReady = false;

    public MBBidInterstitialVideoHandler(Context context, String placementId, String unitId) {
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String bidToken) {
        bidReady = bidToken != null && !bidToken.isEmpty();
        if (listener == null) {
            return;
        }
        if (bidReady) {
            listener.onLoadCampaignSuccess(ids);
            listener.onResourceLoadSuccess(ids);
        } else {
            listener.onResourceLoadFail(ids, "No bid token to load");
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
