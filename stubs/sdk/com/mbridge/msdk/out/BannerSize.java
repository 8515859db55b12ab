// Stand-in for the Mintegral SDK: BannerSize, written from the project's callers only (MintegralAdapter
// builds it; nothing reads it back).
package com.mbridge.msdk.out;

public class BannerSize {

    public BannerSize(int type, int width, int height) {
    }
}
