/*
 * Stand-in for the Sobot customer-service chat SDK (a service that cannot be had here): the chat
 * screen is not rebuilt, so initialising and opening the chat are logged under the tag "ZCSobot"
 * with the app key and the Information that was asked for.
 */
package com.sobot.chat;

import android.content.Context;
import android.util.Log;

import com.sobot.chat.api.enumtype.SobotChatTitleDisplayMode;
import com.sobot.chat.api.model.Information;

public class ZCSobotApi {
    static final String TAG = "ZCSobot";
    private static String sAppKey;

    public static void initSobotSDK(Context context, String appKey, String partnerId) {
        sAppKey = appKey;
        Log.i(TAG, "initSobotSDK appkey=" + appKey + " partnerid=" + partnerId);
    }

    public static void setChatTitleDisplayMode(Context context, SobotChatTitleDisplayMode mode, String title, boolean enable) {
        Log.d(TAG, "title mode " + mode + " " + title + " " + enable);
    }

    public static void openZCChat(Context context, Information information) {
        Log.i(TAG, "openZCChat " + information + (sAppKey == null ? " (SDK not initialised)" : ""));
    }
}
