// Stand-in for the Mintegral SDK: the internal class Aa that MintegralAdapter reaches by reflection
// (getDeclaredMethod("b", String)), written from that caller only. Its method does nothing here.
package com.mbridge.msdk.foundation.same.net;

public class Aa {

    public Aa() {
    }

    private void b(String value) {
    }
}
