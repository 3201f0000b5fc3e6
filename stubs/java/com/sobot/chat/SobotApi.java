/* Stand-in for the Sobot customer-service chat SDK (a service that cannot be had here): called members only. */
package com.sobot.chat;

import android.content.Context;
import android.util.Log;

import com.sobot.chat.api.enumtype.SobotChatAvatarDisplayMode;

public class SobotApi {
    public static void setChatAvatarDisplayMode(Context context, SobotChatAvatarDisplayMode mode, String avatarUrl, boolean enable) {
        Log.d(ZCSobotApi.TAG, "avatar mode " + mode + " " + avatarUrl + " " + enable);
    }
}
