// Stand-in for the Vungle SDK: AdConfig and its banner sizes, written from the project's callers only
// (VungleAdapter, BannerLoadCallback).
package com.vungle.warren;

public class AdConfig {

    public AdConfig() {
    }

    public enum AdSize {
        BANNER,
        VUNGLE_MREC,
        BANNER_LEADERBOARD
    }
}
