/* Stand-in for the Sobot customer-service chat SDK (a service that cannot be had here): called members only. */
package com.sobot.chat.api.enumtype;

public enum SobotChatAvatarDisplayMode {
    Default, ShowFixedAvatar, ShowCompanyAvatar
}
