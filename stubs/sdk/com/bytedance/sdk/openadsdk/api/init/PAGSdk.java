// Stand-in for the Pangle SDK: PAGSdk, written from the project's callers only (PangleAdapter, AdRequester;
// PangleAdapter finds the SDK by this class's name). init keeps the application context and the app id and
// reports success at once on the caller's thread. The bidding token is made from the app id and the
// current time; it is null before init.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

public class PAGSdk {

    private static volatile Context context;
    private static volatile String appId;
    private static volatile boolean initSuccess = false;

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        PAGSdk.context = context.getApplicationContext();
        PAGSdk.appId = config.appId;
        initSuccess = true;
        if (callback != null) {
            callback.success();
        }
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static String getBiddingToken() {
        if (!initSuccess) {
            return null;
        }
        return appId + ":" + System.currentTimeMillis();
    }

    /** Stand-in plumbing for the ad classes: the context given to init, or null before it. */
    public static Context getContext() {
        return context;
    }
}
