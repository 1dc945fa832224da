// Stand-in for the ad SDK's status class, which can't be had here (an ad service is not rebuilt).
// It reports a fixed SDK and plugin version for the basic info tab.
package com.qq.e.comm.managers.status;

public class SDKStatus {

    public static String getSDKVersion() {
        return "1.0";
    }

    public static int getPluginVersion() {
        return 1;
    }
}
