/* Stand-in for the Sobot customer-service chat SDK (a service that cannot be had here): called members only. */
package com.sobot.chat.api.model;

public class Information {
    private String app_key, groupid, partnerid, user_nick, user_name, face, user_tels, remark;

    public void setApp_key(String value) { app_key = value; }
    public void setGroupid(String value) { groupid = value; }
    public void setPartnerid(String value) { partnerid = value; }
    public void setUser_nick(String value) { user_nick = value; }
    public void setUser_name(String value) { user_name = value; }
    public void setFace(String value) { face = value; }
    public void setUser_tels(String value) { user_tels = value; }
    public void setRemark(String value) { remark = value; }

    @Override
    public String toString() {
        return "app_key=" + app_key + " partnerid=" + partnerid + " groupid=" + groupid + " user_nick=" + user_nick
                + " user_name=" + user_name + " face=" + face + " user_tels=" + user_tels + " remark=" + remark;
    }
}
