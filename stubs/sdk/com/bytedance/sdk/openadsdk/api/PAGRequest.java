// Stand-in for the Pangle SDK: the common part of the three ad requests (the bid payload), written from the
// project's callers only (PangleAdapter sets adString on each request).
package com.bytedance.sdk.openadsdk.api;

public class PAGRequest {

    private String adString;

    public String getAdString() {
        return adString;
    }

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
