// Stand-in for the ad SDK's entry class, which can't be had here (an ad service is not rebuilt).
// It holds only what the tools screen reads: a manager with one Boolean field (false until init)
// and one String field (the app id), which ToolsActivity reads by reflection.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {

    private static final Manager MANAGER = new Manager();

    public static Manager getGDTAdManger() {
        return MANAGER;
    }

    /**
     * The app's side: marks the SDK as initialised with its app id.
     */
    public static void init(Context context, String appId) {
        MANAGER.appId = appId;
        MANAGER.initialized = true;
    }

    public static class Manager {
        private Boolean initialized = false;
        private String appId;
    }
}
