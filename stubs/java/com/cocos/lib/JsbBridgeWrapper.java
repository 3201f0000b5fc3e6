/*
 * Stand-in for the script side of the Cocos engine's JsbBridgeWrapper: each event that reaches the
 * script is logged under the tag "CocosScript" as "<event>: <argument>".
 */
package com.cocos.lib;

import android.util.Log;

public class JsbBridgeWrapper {
    public static final String SCRIPT_TAG = "CocosScript";
    private static final JsbBridgeWrapper sInstance = new JsbBridgeWrapper();

    public static JsbBridgeWrapper getInstance() {
        return sInstance;
    }

    public void dispatchEventToScript(String eventName, String arg) {
        Log.i(SCRIPT_TAG, eventName + ": " + arg);
    }
}
