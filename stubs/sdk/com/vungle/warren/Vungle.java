// Stand-in for the Vungle SDK: Vungle, written from the project's callers only (VungleAdapter, AdRequester;
// VungleAdapter finds the SDK by this class's name). init keeps the application context and the app id and
// reports success at once. A load with a non-empty markup succeeds and is remembered (onAdLoad), an empty one
// or one before init fails (onError); a remembered markup can be played once: start, viewed, rewarded, end.
// Callbacks run on the caller's thread. The bid token is made from the app id and the current time; it is
// null before init.
package com.vungle.warren;

import android.content.Context;

import com.vungle.warren.error.VungleException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Vungle {

    static volatile Context context;
    private static volatile String appId;
    private static volatile boolean initialized = false;

    /** Loaded markups by placement id. */
    private static final Map<String, String> loadedMarkups = new ConcurrentHashMap<>();

    public static void init(String appId, Context context, InitCallback callback, VungleSettings settings) {
        Vungle.context = context.getApplicationContext();
        Vungle.appId = appId;
        initialized = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getAvailableBidTokens(Context context) {
        if (!initialized) {
            return null;
        }
        return appId + ":" + System.currentTimeMillis();
    }

    public static boolean canPlayAd(String placementId, String markup) {
        return markup != null && markup.equals(loadedMarkups.get(placementId));
    }

    public static void loadAd(String placementId, String markup, AdConfig config, LoadAdCallback callback) {
        VungleException error = load(placementId, markup);
        if (error == null) {
            callback.onAdLoad(placementId);
        } else {
            callback.onError(placementId, error);
        }
    }

    public static void playAd(String placementId, String markup, AdConfig config, PlayAdCallback callback) {
        if (!canPlayAd(placementId, markup)) {
            callback.onError(placementId, new VungleException(10, "No loaded ad to play"));
            return;
        }
        loadedMarkups.remove(placementId);
        callback.onAdStart(placementId);
        callback.onAdViewed(placementId);
        callback.onAdRewarded(placementId);
        callback.onAdEnd(placementId, true, false);
        callback.onAdEnd(placementId);
    }

    /** Remembers a non-empty markup after init; otherwise gives the error to report. */
    static VungleException load(String placementId, String markup) {
        if (!initialized) {
            return new VungleException(9, "SDK not initialized");
        }
        if (markup == null || markup.isEmpty()) {
            return new VungleException(6, "No markup to load");
        }
        loadedMarkups.put(placementId, markup);
        return null;
    }
}
