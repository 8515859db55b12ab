// Stand-in for the Mintegral SDK: BidManager, written from the project's callers only (AdRequester).
// The buyer uid is made from the app id given at init and the current time; null before init.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

import com.mbridge.msdk.out.MBridgeSDKFactory;

public class BidManager {

    public static String getBuyerUid(Context context) {
        String appId = MBridgeSDKFactory.getMBridgeSDK().getAppId();
        if (appId == null || appId.isEmpty()) {
            return null;
        }
        return appId + ":" + System.currentTimeMillis();
    }
}
