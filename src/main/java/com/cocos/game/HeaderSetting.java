/*
 * Turns the activity result of an image request into a script event. onActivityResult converts the
 * returned content Uri to a file path through NativeUtils and dispatches that path with the
 * request code. setActivity stores the activity, context and CocosActivity in static fields that
 * stay set until the next call replaces them.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridgeWrapper;

import org.json.JSONObject;

/**
 * Answers of the head-portrait requests 30100, 30101 and 30102: the returned image's path goes to
 * the script as onHeaderSetting {"requestCode", "path"}, with an empty path when the request gave
 * no image.
 */
public class HeaderSetting {
    private static Activity sActivity;
    private static Context sContext;
    private static CocosActivity sCocosActivity;

    public static void setActivity(Activity activity, Context context, CocosActivity cocosActivity) {
        sActivity = activity;
        sContext = context;
        sCocosActivity = cocosActivity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = null;
        // Only RESULT_OK with a non-null Intent is converted; any other result code skips
        // NativeUtils entirely.
        if (resultCode == Activity.RESULT_OK && data != null) {
            path = NativeUtils.getInstance().changeUriToPath(data.getData());
        }
        JSONObject result = new JSONObject();
        try {
            result.put("requestCode", requestCode);
            result.put("path", path == null ? "" : path);
        } catch (Exception ignored) {
        }
        // The result code itself is not sent, so the script tells a cancelled request from a
        // successful one only by the empty path.
        JsbBridgeWrapper.getInstance().dispatchEventToScript("onHeaderSetting", result.toString());
    }
}
