// Stand-in for the Mintegral SDK: SDKInitStatusListener, written from the project's callers only
// (MintegralAdapter).
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String msg);
}
