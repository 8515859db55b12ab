// Stand-in for the Pangle SDK: the banner sizes PangleAdapter picks from, written from the project's
// callers only.
package com.bytedance.sdk.openadsdk.api.banner;

public enum PAGBannerSize {
    BANNER_W_320_H_50,
    BANNER_W_300_H_250,
    BANNER_W_728_H_90
}
