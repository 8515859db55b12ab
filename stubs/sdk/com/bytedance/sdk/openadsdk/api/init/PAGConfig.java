// Stand-in for the Pangle SDK: PAGConfig and its Builder, written from the project's callers only
// (PangleAdapter). Only the app id is kept; the other settings have no effect on the stand-in.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {

    final String appId;

    PAGConfig(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private String appId;

        public Builder() {
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            return this;
        }

        public Builder setChildDirected(int childDirected) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(appId);
        }
    }
}
