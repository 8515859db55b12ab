// Stand-in for the Mintegral SDK: MBridgeSDKFactory and the SDK object it hands out, written from the
// project's callers only (MintegralAdapter; MintegralAdapter finds the SDK by this class's name).
// initAsync keeps the app id and reports success at once on the caller's thread.
package com.mbridge.msdk.out;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDKFactory {

    private static final MBridgeSDK SDK = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }

    public static class MBridgeSDK {
        private static final String APP_ID = "appId";
        private static final String APP_KEY = "appKey";

        private volatile String appId;

        MBridgeSDK() {
        }

        public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
            Map<String, String> map = new HashMap<>();
            map.put(APP_ID, appId);
            map.put(APP_KEY, appKey);
            return map;
        }

        public void initAsync(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
            appId = configuration.get(APP_ID);
            if (listener != null) {
                listener.onInitSuccess();
            }
        }

        /** Stand-in plumbing for BidManager: the app id given to initAsync, or null before it. */
        public String getAppId() {
            return appId;
        }
    }
}
