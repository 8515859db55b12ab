// Stand-in for the Vungle SDK: VungleApiClient's wrapper-framework names, written from the project's
// callers only (VungleAdapter).
package com.vungle.warren;

public class VungleApiClient {

    public enum WrapperFramework {
        vunglehbs
    }
}
