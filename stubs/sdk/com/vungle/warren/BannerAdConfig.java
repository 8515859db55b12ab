// Stand-in for the Vungle SDK: BannerAdConfig, written from the project's callers only (VungleAdapter,
// BannerLoadCallback build it with a size; nothing reads it back).
package com.vungle.warren;

public class BannerAdConfig extends AdConfig {

    public BannerAdConfig(AdConfig.AdSize adSize) {
    }
}
