// Stand-in for the Meta Audience Network SDK: BidderTokenProvider, written from the project's callers
// only (AdRequester). The token is made from the app's package name and the current time.
package com.facebook.ads;

import android.content.Context;

public class BidderTokenProvider {

    public static String getBidderToken(Context context) {
        return context.getPackageName() + ":" + System.currentTimeMillis();
    }
}
