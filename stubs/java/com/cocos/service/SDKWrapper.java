/*
 * Stand-in for the Cocos service SDKWrapper, which hands the activity's lifecycle to the engine's
 * SDK plug-ins; none are installed here, so each call is logged under the tag "SDKWrapper".
 */
package com.cocos.service;

import android.content.Context;
import android.util.Log;

public class SDKWrapper {
    private static final SDKWrapper sInstance = new SDKWrapper();

    public static SDKWrapper shared() {
        return sInstance;
    }

    private void log(String call) {
        Log.d("SDKWrapper", call);
    }

    public void init(Context context) { log("init"); }
    public void onNewIntent(android.content.Intent intent) { log("onNewIntent"); }
    public void onResume() { log("onResume"); }
    public void onPause() { log("onPause"); }
    public void onStart() { log("onStart"); }
    public void onStop() { log("onStop"); }
    public void onDestroy() { log("onDestroy"); }
    public void onBackPressed() { log("onBackPressed"); }
    public void onConfigurationChanged(android.content.res.Configuration newConfig) { log("onConfigurationChanged"); }
    public void onRestoreInstanceState(android.os.Bundle savedInstanceState) { log("onRestoreInstanceState"); }
    public void onSaveInstanceState(android.os.Bundle outState) { log("onSaveInstanceState"); }
    public void onLowMemory() { log("onLowMemory"); }
    public void onRestart() { log("onRestart"); }
}
