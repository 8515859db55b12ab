// Stand-in for the Vungle SDK: the banner view VungleBanner, written from the project's callers only
// (VungleAdapter, BannerLoadCallback). Once attached to a window it reports the ad started and viewed.
package com.vungle.warren;

import android.content.Context;
import android.widget.RelativeLayout;

public class VungleBanner extends RelativeLayout {

    private final String placementId;
    private PlayAdCallback callback;
    private boolean viewed = false;

    VungleBanner(Context context, String placementId, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.callback = callback;
    }

    public void destroyAd() {
        callback = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!viewed && callback != null) {
            viewed = true;
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
        }
    }
}
