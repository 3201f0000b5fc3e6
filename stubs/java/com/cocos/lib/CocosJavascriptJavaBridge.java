/*
 * Stand-in for the Cocos engine's CocosJavascriptJavaBridge: each expression the script would
 * evaluate is logged under the tag "CocosScript" as "eval: <expression>".
 */
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.i(JsbBridgeWrapper.SCRIPT_TAG, "eval: " + value);
    }
}
