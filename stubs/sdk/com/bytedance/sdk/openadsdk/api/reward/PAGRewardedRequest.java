// Stand-in for the Pangle SDK: PAGRewardedRequest, written from the project's callers only (PangleAdapter).
package com.bytedance.sdk.openadsdk.api.reward;

import com.bytedance.sdk.openadsdk.api.PAGRequest;

public class PAGRewardedRequest extends PAGRequest {

    public PAGRewardedRequest() {
    }
}
