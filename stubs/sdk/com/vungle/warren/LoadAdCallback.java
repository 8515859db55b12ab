// Stand-in for the Vungle SDK: LoadAdCallback, written from the project's callers only (BannerLoadCallback).
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
