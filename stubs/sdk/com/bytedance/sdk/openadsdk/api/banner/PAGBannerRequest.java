// Stand-in for the Pangle SDK: PAGBannerRequest, written from the project's callers only (PangleAdapter).
package com.bytedance.sdk.openadsdk.api.banner;

import com.bytedance.sdk.openadsdk.api.PAGRequest;

public class PAGBannerRequest extends PAGRequest {

    public PAGBannerRequest(PAGBannerSize bannerSize) {
    }
}
