// Stand-in for the Pangle SDK: PAGInterstitialRequest, written from the project's callers only
// (PangleAdapter).
package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.PAGRequest;

public class PAGInterstitialRequest extends PAGRequest {

    public PAGInterstitialRequest() {
    }
}
