// Stand-in for the Mintegral SDK: the banner view MBBannerView, written from the project's callers only
// (MintegralAdapter). A load with a non-empty bid succeeds (onLoadSuccessed), an empty one fails
// (onLoadFailed), on the main thread as the SDK delivers them (the adapter shows the view from
// onLoadSuccessed); a loaded view logs its impression once it is attached to a window.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
        BannerAdListener loadListener = listener;
        if (loadListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loaded) {
                loadListener.onLoadSuccessed(ids);
                if (isAttachedToWindow()) {
                    logImpression();
                }
            } else {
                loadListener.onLoadFailed(ids, "No bid token to load");
            }
        });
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
