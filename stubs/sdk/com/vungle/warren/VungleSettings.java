// Stand-in for the Vungle SDK: VungleSettings and its Builder, written from the project's callers only
// (VungleAdapter). The stand-in never refreshes banners, so the setting has no effect.
package com.vungle.warren;

public class VungleSettings {

    VungleSettings() {
    }

    public static class Builder {
        public Builder() {
        }

        public Builder disableBannerRefresh() {
            return this;
        }

        public VungleSettings build() {
            return new VungleSettings();
        }
    }
}
