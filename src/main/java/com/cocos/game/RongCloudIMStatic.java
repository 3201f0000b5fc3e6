/*
 * Gives static entry points that forward each call, with its arguments unchanged, to the shared
 * RongCloudIMHelper instance. This class holds no state and fetches the instance again on every
 * call, so callers need no object reference. Nothing here checks the order of calls or validates
 * an argument; that is left to the helper.
 */
package com.cocos.game;

public class RongCloudIMStatic {
    /**
     * historyMessageCount is the only numeric parameter here. The counts and timestamps in the
     * other methods arrive as strings and are forwarded without conversion.
     */
    public static void joinChatRoom(String chatRoomId, int historyMessageCount){
        RongCloudIMHelper.getInstance().joinChatRoom(chatRoomId, historyMessageCount);
    }

    public static void quitChatRoom(String chatRoomId){
        RongCloudIMHelper.getInstance().quitChatRoom(chatRoomId);
    }

    public static void getChatroomHistoryMessages(String chatRoomId, String timestamp){
        RongCloudIMHelper.getInstance().getChatroomHistoryMessages(chatRoomId, timestamp);
    }

    public static void getChatRoomInfo(String chatRoomId, String count){
        RongCloudIMHelper.getInstance().getChatRoomInfo(chatRoomId, count);
    }

    public static void setChatRoomEntry(String key, String value){
        RongCloudIMHelper.getInstance().setChatRoomEntry(key, value);
    }

    public static void forceSetChatRoomEntry(String key, String value){
        RongCloudIMHelper.getInstance().forceSetChatRoomEntry(key, value);
    }

    public static void getChatRoomEntry(String key, String chatRoomId){
        RongCloudIMHelper.getInstance().getChatRoomEntry(key, chatRoomId);
    }

    public static void getAllChatRoomEntries(String chatRoomId){
        RongCloudIMHelper.getInstance().getAllChatRoomEntries(chatRoomId);
    }

    public static void removeChatRoomEntry(String key, String chatRoomId){
        RongCloudIMHelper.getInstance().removeChatRoomEntry(key, chatRoomId);
    }

    public static void forceRemoveChatRoomEntry(String key, String chatRoomId){
        RongCloudIMHelper.getInstance().forceRemoveChatRoomEntry(key, chatRoomId);
    }

    /**
     * keys is a single string, not a list. It is not split or parsed here; its format is whatever
     * the helper expects.
     */
    public static void removeChatRoomEntries(String keys, String chatRoomId){
        RongCloudIMHelper.getInstance().removeChatRoomEntries(keys, chatRoomId);
    }

    /**
     * entries is likewise one string and is passed through untouched, so its encoding is set by
     * the helper.
     */
    public static void setChatRoomEntries(String entries, String chatRoomId){
        RongCloudIMHelper.getInstance().setChatRoomEntries(entries, chatRoomId);
    }

    /**
     * connect takes a token and login takes a room id. These are separate calls, and nothing here
     * enforces which must come first.
     */
    public static void connect(String token) {
        RongCloudIMHelper.getInstance().connect(token);
    }
    public static void disconnect() {
        RongCloudIMHelper.getInstance().disconnect();
    }
    public static void login(String roomId) {
        RongCloudIMHelper.getInstance().login(roomId);
    }

    public static void logout() {
        RongCloudIMHelper.getInstance().logout();
    }
}
