/*
 * Stand-in for the RongCloud IM SDK and its server (a server that cannot be had here): an
 * in-process chat-room server with the client calls RongCloudIMHelper makes. getToken plays the
 * server API that issues a user's token; connect takes such a token. A chat room is created when
 * first joined and holds its members (in the order they joined), its messages with their send times,
 * and key/value entries, each owned by the member who set it: another member's key can only be
 * overwritten or removed with force. new RongIMClient() is a second user's connection, for a run
 * that plays the other members of a room.
 */
package io.rong.imlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RongIMClient {
    public static final int SUCCESS = 0;
    public static final int NOT_CONNECTED = 30001;
    public static final int TOKEN_INCORRECT = 31004;
    public static final int NOT_IN_CHATROOM = 23406;
    public static final int ENTRY_NOT_OWNED = 23423;
    public static final int ENTRY_NOT_FOUND = 23427;
    public static final int PARAMETER_ERROR = 33003;

    private static final Map<String, String> sTokens = new HashMap<>();
    private static final Map<String, ChatRoom> sRooms = new HashMap<>();
    private static final RongIMClient sInstance = new RongIMClient();
    private static long sLastSentTime;

    private String mUserId;

    /**
     * Failures are thrown here; the SDK reports them instead through callbacks carrying an
     * ErrorCode.
     */
    public static class IMException extends Exception {
        public final int code;

        public IMException(int code) {
            super("RongIMClient error " + code);
            this.code = code;
        }
    }

    public static class Message {
        public final String senderUserId;
        public final String content;
        public final long sentTime;

        Message(String senderUserId, String content, long sentTime) {
            this.senderUserId = senderUserId;
            this.content = content;
            this.sentTime = sentTime;
        }
    }

    public static class ChatRoomInfo {
        public final int totalMemberCount;
        public final List<String> members;

        ChatRoomInfo(int totalMemberCount, List<String> members) {
            this.totalMemberCount = totalMemberCount;
            this.members = members;
        }
    }

    private static class Entry {
        final String value;
        final String owner;

        Entry(String value, String owner) {
            this.value = value;
            this.owner = owner;
        }
    }

    private static class ChatRoom {
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        final List<Message> messages = new ArrayList<>();
        final Map<String, Entry> entries = new LinkedHashMap<>();
    }

    public static RongIMClient getInstance() {
        return sInstance;
    }

    /** The server's side: issues the token that connects userId. */
    public static synchronized String getToken(String userId) {
        String token = UUID.randomUUID().toString();
        sTokens.put(token, userId);
        return token;
    }

    /**
     * Synchronous in this stub and throwing on a bad token; the SDK's connect is a static call
     * that answers through a callback.
     */
    public String connect(String token) throws IMException {
        synchronized (RongIMClient.class) {
            String userId = token == null ? null : sTokens.get(token);
            if (userId == null) {
                throw new IMException(TOKEN_INCORRECT);
            }
            mUserId = userId;
            return userId;
        }
    }

    public void disconnect() {
        synchronized (RongIMClient.class) {
            if (mUserId != null) {
                for (ChatRoom room : sRooms.values()) {
                    room.members.remove(mUserId);
                }
            }
            mUserId = null;
        }
    }

    public String getCurrentUserId() {
        return mUserId;
    }

    private void checkConnected() throws IMException {
        if (mUserId == null) {
            throw new IMException(NOT_CONNECTED);
        }
    }

    private ChatRoom joinedRoom(String roomId) throws IMException {
        checkConnected();
        ChatRoom room = sRooms.get(roomId);
        if (room == null || !room.members.contains(mUserId)) {
            throw new IMException(NOT_IN_CHATROOM);
        }
        return room;
    }

    /** Joins the room, creating it if new, and answers its last historyCount messages, newest first. */
    public List<Message> joinChatRoom(String roomId, int historyCount) throws IMException {
        synchronized (RongIMClient.class) {
            checkConnected();
            if (roomId == null || roomId.isEmpty()) {
                throw new IMException(PARAMETER_ERROR);
            }
            ChatRoom room = sRooms.get(roomId);
            if (room == null) {
                room = new ChatRoom();
                sRooms.put(roomId, room);
            }
            room.members.add(mUserId);
            return history(room, Long.MAX_VALUE, historyCount);
        }
    }

    public void quitChatRoom(String roomId) throws IMException {
        synchronized (RongIMClient.class) {
            joinedRoom(roomId).members.remove(mUserId);
        }
    }

    /**
     * Takes plain text and returns at once with the time stamped in-process; the SDK's sendMessage
     * takes a Message whose content is a MessageContent and reports the result through callbacks.
     */
    public Message sendMessage(String roomId, String content) throws IMException {
        synchronized (RongIMClient.class) {
            ChatRoom room = joinedRoom(roomId);
            sLastSentTime = Math.max(sLastSentTime + 1, System.currentTimeMillis());
            Message message = new Message(mUserId, content, sLastSentTime);
            room.messages.add(message);
            return message;
        }
    }

    /** The messages sent before beforeTime, newest first, at most count. */
    public List<Message> getChatroomHistoryMessages(String roomId, long beforeTime, int count) throws IMException {
        synchronized (RongIMClient.class) {
            return history(joinedRoom(roomId), beforeTime, count);
        }
    }

    private static List<Message> history(ChatRoom room, long beforeTime, int count) {
        List<Message> result = new ArrayList<>();
        for (int i = room.messages.size() - 1; i >= 0 && result.size() < count; i--) {
            Message message = room.messages.get(i);
            if (message.sentTime < beforeTime) {
                result.add(message);
            }
        }
        return result;
    }

    public ChatRoomInfo getChatRoomInfo(String roomId, int memberCount) throws IMException {
        synchronized (RongIMClient.class) {
            ChatRoom room = joinedRoom(roomId);
            List<String> members = new ArrayList<>();
            for (String member : room.members) {
                if (members.size() >= memberCount) {
                    break;
                }
                members.add(member);
            }
            return new ChatRoomInfo(room.members.size(), members);
        }
    }

    /**
     * The force flag stands in for the SDK's separate setChatRoomEntry and forceSetChatRoomEntry
     * calls, which also take notification and auto-delete options that this stub has no parameters
     * for.
     */
    public void setChatRoomEntry(String roomId, String key, String value, boolean force) throws IMException {
        synchronized (RongIMClient.class) {
            ChatRoom room = joinedRoom(roomId);
            if (key == null || key.isEmpty() || value == null) {
                throw new IMException(PARAMETER_ERROR);
            }
            Entry entry = room.entries.get(key);
            if (entry != null && !force && !entry.owner.equals(mUserId)) {
                throw new IMException(ENTRY_NOT_OWNED);
            }
            room.entries.put(key, new Entry(value, mUserId));
        }
    }

    public String getChatRoomEntry(String roomId, String key) throws IMException {
        synchronized (RongIMClient.class) {
            Entry entry = joinedRoom(roomId).entries.get(key);
            if (entry == null) {
                throw new IMException(ENTRY_NOT_FOUND);
            }
            return entry.value;
        }
    }

    public Map<String, String> getAllChatRoomEntries(String roomId) throws IMException {
        synchronized (RongIMClient.class) {
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, Entry> entry : joinedRoom(roomId).entries.entrySet()) {
                result.put(entry.getKey(), entry.getValue().value);
            }
            return result;
        }
    }

    public void removeChatRoomEntry(String roomId, String key, boolean force) throws IMException {
        synchronized (RongIMClient.class) {
            ChatRoom room = joinedRoom(roomId);
            Entry entry = room.entries.get(key);
            if (entry == null) {
                throw new IMException(ENTRY_NOT_FOUND);
            }
            if (!force && !entry.owner.equals(mUserId)) {
                throw new IMException(ENTRY_NOT_OWNED);
            }
            room.entries.remove(key);
        }
    }
}
