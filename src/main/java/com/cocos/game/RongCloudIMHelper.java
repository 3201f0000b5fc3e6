/*
 * Wraps each chat-room operation in a lambda that call runs against the RongIMClient singleton.
 * call turns the lambda's return value into the event's info and maps any failure to a code, so
 * every public method sends exactly one event before returning. The helper is a lazily created
 * singleton. Its mCurrentRoomId is set by joinChatRoom and login, and cleared by disconnect,
 * logout and quitting that same room. Only the two entry setters read it; the other entry and
 * history methods take the room id as an argument.
 */
package com.cocos.game;

import android.app.Activity;
import android.util.Log;

import com.cocos.lib.JsbBridgeWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

import io.rong.imlib.RongIMClient;

/**
 * Chat rooms through RongCloud IM. Each call reports its outcome to the script as one event
 * onRongCloudIMEvent {"type": <method>, "code": <0 or the IM error code>, "info": <result>}.
 * The room joined last (joinChatRoom or login) is the current one, on which setChatRoomEntry and
 * forceSetChatRoomEntry act.
 */
public class RongCloudIMHelper {
    private static final String TAG = "RongCloudIMHelper";
    private static final String EVENT_NAME = "onRongCloudIMEvent";
    /**
     * Fixed page size for getChatroomHistoryMessages, whereas joinChatRoom takes its history count
     * from the caller.
     */
    private static final int HISTORY_COUNT = 20;
    private static RongCloudIMHelper sInstance;

    private Activity mActivity;
    private String mCurrentRoomId;

    /**
     * The body of one operation; it may throw, so that call can turn the failure into the event's
     * code instead of the method failing.
     */
    private interface IMCall {
        Object run(RongIMClient client) throws Exception;
    }

    /**
     * Created on first use and never replaced, so mCurrentRoomId carries over from one call to the
     * next.
     */
    public static RongCloudIMHelper getInstance() {
        if (sInstance == null) {
            sInstance = new RongCloudIMHelper();
        }
        return sInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * One event is built whether the body returns or throws. For example,
     * Long.parseLong("yesterday") throws NumberFormatException, which reaches the generic catch
     * and is logged under the method name; the script then gets code PARAMETER_ERROR with an empty
     * info.
     */
    private void call(String type, IMCall imCall) {
        int code = RongIMClient.SUCCESS;
        // info defaults to the empty string so that a body returning null, such as disconnect,
        // still yields "info": ""; putting null into a JSONObject would drop the key instead.
        Object info = "";
        try {
            Object result = imCall.run(RongIMClient.getInstance());
            if (result != null) {
                info = result;
            }
        } catch (RongIMClient.IMException e) {
            // The SDK's own code is passed through unchanged, for example NOT_IN_CHATROOM when the
            // room has been left.
            code = e.code;
        } catch (Exception e) {
            Log.e(TAG, type, e);
            code = RongIMClient.PARAMETER_ERROR;
        }
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("code", code);
            event.put("info", info);
        } catch (Exception ignored) {
        }
        // The event is sent only after the body has finished or failed, so any room-state change
        // the body made is already in place when the script hears of it.
        JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_NAME, event.toString());
    }

    /**
     * Keeps the list's order and turns each message into {senderUserId, content, sentTime}; an
     * empty list gives []. The checked JSON exception is thrown so that the calling body passes it
     * on to call.
     */
    private static JSONArray toJson(List<RongIMClient.Message> messages) throws Exception {
        JSONArray array = new JSONArray();
        for (RongIMClient.Message message : messages) {
            array.put(new JSONObject().put("senderUserId", message.senderUserId)
                    .put("content", message.content).put("sentTime", message.sentTime));
        }
        return array;
    }

    public void connect(String token) {
        // info is whatever client.connect returns; the tests expect it to be the connected user
        // id.
        call("connect", client -> client.connect(token));
    }

    public void disconnect() {
        call("disconnect", client -> {
            client.disconnect();
            // The current room no longer applies once the client is disconnected, so the entry
            // setters stop targeting it.
            mCurrentRoomId = null;
            return null;
        });
    }

    public void joinChatRoom(String chatRoomId, int historyMessageCount) {
        call("joinChatRoom", client -> {
            JSONArray history = toJson(client.joinChatRoom(chatRoomId, historyMessageCount));
            // The room becomes current only after joinChatRoom has returned; if the join throws,
            // the previous current room stays.
            mCurrentRoomId = chatRoomId;
            return history;
        });
    }

    public void quitChatRoom(String chatRoomId) {
        call("quitChatRoom", client -> {
            client.quitChatRoom(chatRoomId);
            // The current room is cleared only when it is the room being left; quitting some other
            // room keeps it.
            if (chatRoomId.equals(mCurrentRoomId)) {
                mCurrentRoomId = null;
            }
            return chatRoomId;
        });
    }

    public void login(String roomId) {
        call("login", client -> {
            // Joins with zero history messages, and info reports the room id instead of a history
            // array.
            client.joinChatRoom(roomId, 0);
            mCurrentRoomId = roomId;
            return roomId;
        });
    }

    public void logout() {
        call("logout", client -> {
            // The current room is read before it is cleared so that info can report which room was
            // left; if quitChatRoom throws, the room stays current.
            String roomId = mCurrentRoomId;
            client.quitChatRoom(roomId);
            mCurrentRoomId = null;
            return roomId;
        });
    }

    public void getChatroomHistoryMessages(String chatRoomId, String timestamp) {
        // The timestamp arrives as a string and is parsed here, so a non-numeric value becomes
        // PARAMETER_ERROR; the tests expect up to 20 messages older than that time, newest first.
        call("getChatroomHistoryMessages", client ->
                toJson(client.getChatroomHistoryMessages(chatRoomId, Long.parseLong(timestamp), HISTORY_COUNT)));
    }

    public void getChatRoomInfo(String chatRoomId, String count) {
        call("getChatRoomInfo", client -> {
            RongIMClient.ChatRoomInfo info = client.getChatRoomInfo(chatRoomId, Integer.parseInt(count));
            // info is {memberCount, members}, with members wrapping the member list the client
            // returned; the count string is parsed first, so a non-numeric count fails with
            // PARAMETER_ERROR.
            return new JSONObject().put("memberCount", info.totalMemberCount).put("members", new JSONArray(info.members));
        });
    }

    public void setChatRoomEntry(String key, String value) {
        call("setChatRoomEntry", client -> {
            // Acts on the current room. The false flag makes the call fail on an entry that
            // another member owns (ENTRY_NOT_OWNED in the tests), while forceSetChatRoomEntry
            // passes true to overwrite it.
            client.setChatRoomEntry(mCurrentRoomId, key, value, false);
            return key;
        });
    }

    public void forceSetChatRoomEntry(String key, String value) {
        call("forceSetChatRoomEntry", client -> {
            client.setChatRoomEntry(mCurrentRoomId, key, value, true);
            return key;
        });
    }

    public void getChatRoomEntry(String key, String chatRoomId) {
        // info maps the key to its value; a key that is absent fails with the client's code
        // (ENTRY_NOT_FOUND in the tests).
        call("getChatRoomEntry", client -> new JSONObject().put(key, client.getChatRoomEntry(chatRoomId, key)));
    }

    public void getAllChatRoomEntries(String chatRoomId) {
        // Every entry of the room becomes one JSON object in info.
        call("getAllChatRoomEntries", client -> new JSONObject(client.getAllChatRoomEntries(chatRoomId)));
    }

    public void removeChatRoomEntry(String key, String chatRoomId) {
        call("removeChatRoomEntry", client -> {
            // A plain removal that the owner rule can refuse; the forced variant below passes
            // true.
            client.removeChatRoomEntry(chatRoomId, key, false);
            return key;
        });
    }

    public void forceRemoveChatRoomEntry(String key, String chatRoomId) {
        call("forceRemoveChatRoomEntry", client -> {
            client.removeChatRoomEntry(chatRoomId, key, true);
            return key;
        });
    }

    /** keys is a JSON array; info lists the keys that could not be removed. */
    public void removeChatRoomEntries(String keys, String chatRoomId) {
        call("removeChatRoomEntries", client -> {
            // A malformed keys string throws here and fails the whole call with PARAMETER_ERROR
            // before anything is removed.
            JSONArray array = new JSONArray(keys);
            JSONArray failed = new JSONArray();
            // Each key is removed on its own, so one refusal does not stop the others, and the
            // event still has code 0. For example, ["k1","bobKey"] with bobKey owned by another
            // member gives info ["bobKey"].
            for (int i = 0; i < array.length(); i++) {
                try {
                    client.removeChatRoomEntry(chatRoomId, array.getString(i), false);
                } catch (RongIMClient.IMException e) {
                    failed.put(array.getString(i));
                }
            }
            return failed;
        });
    }

    /** entries is a JSON object of keys and values; info lists the keys that could not be set. */
    public void setChatRoomEntries(String entries, String chatRoomId) {
        call("setChatRoomEntries", client -> {
            JSONObject object = new JSONObject(entries);
            JSONArray failed = new JSONArray();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    // Values are read with getString; a key whose entry another member owns lands
                    // in failed while the remaining keys are still set, and the event keeps code
                    // 0.
                    client.setChatRoomEntry(chatRoomId, key, object.getString(key), false);
                } catch (RongIMClient.IMException e) {
                    failed.put(key);
                }
            }
            return failed;
        });
    }
}
