// Stand-in for the Vungle SDK: Plugin, written from the project's callers only (VungleAdapter). The wrapper
// info is not used by the stand-in.
package com.vungle.warren;

public class Plugin {

    public static void addWrapperInfo(VungleApiClient.WrapperFramework framework, String version) {
    }
}
