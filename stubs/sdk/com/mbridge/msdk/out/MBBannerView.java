// Stand-in for the Mintegral SDK: the banner view MBBannerView, written from the project's callers only
// (MintegralAdapter). A load with a non-empty bid succeeds (onLoadSuccessed), an empty one fails
// (onLoadFailed); a loaded view logs its impression once it is attached to a window.
package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.RelativeLayout;

public class MBBannerView extends RelativeLayout {

    private MBridgeIds ids = new MBridgeIds(null, null);
    private BannerAdListener listener;
    private boolean loaded = false;
    private boolean impressionLogged = false;

    public MBBannerView(Context context) {
        super(context);
    }

    public void init(BannerSize bannerSize, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setAllowShowCloseBtn(boolean allow) {
    }

    public void setRefreshTime(int seconds) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String bidToken) {
        loaded = bidToken != null && !bidToken.isEmpty();
        impressionLogged = false;
        if (listener == null) {
            return;
        }
        if (loaded) {
            listener.onLoadSuccessed(ids);
            if (isAttachedToWindow()) {
                logImpression();
            }
        } else {
            listener.onLoadFailed(ids, "No bid token to load");
        }
    }

    public void release() {
        loaded = false;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        logImpression();
    }

    private void logImpression() {
        if (loaded && !impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLogImpression(ids);
        }
    }
}
