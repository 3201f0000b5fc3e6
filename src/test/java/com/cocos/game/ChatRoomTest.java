/*
 * Checks RongCloudIMHelper's behaviour as the script sees it. Each test drives calls through
 * RongCloudIMStatic and reads the outcome from the last onRongCloudIMEvent logged under
 * CocosScript. setUp gives every test a fresh room. In it, a second client, bob, has joined, sent
 * m1 to m3 and set bobKey without force, before alice connects.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.rong.imlib.RongIMClient;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    private RongIMClient other;
    private String room;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // nanoTime gives each test its own room name, so messages and entries from earlier tests
        // never show up.
        room = "room-" + System.nanoTime();
        other = new RongIMClient();
        other.connect(RongIMClient.getToken("bob"));
        other.joinChatRoom(room, 0);
        other.sendMessage(room, "m1");
        other.sendMessage(room, "m2");
        other.sendMessage(room, "m3");
        other.setChatRoomEntry(room, "bobKey", "b", false);
        // alice connects last, so at the start of every test the latest event is her connect.
        RongCloudIMStatic.connect(RongIMClient.getToken("alice"));
    }

    /** The last onRongCloudIMEvent the script heard. */
    private static JSONObject event() throws Exception {
        List<String> script = AppHost.script();
        // Scans from the end so the newest IM event wins, skipping other script messages.
        for (int i = script.size() - 1; i >= 0; i--) {
            if (script.get(i).startsWith("onRongCloudIMEvent: ")) {
                return new JSONObject(script.get(i).substring("onRongCloudIMEvent: ".length()));
            }
        }
        throw new AssertionError("no IM event in " + script);
    }

    private static void assertCode(String type, int code) throws Exception {
        assertEquals(type, event().getString("type"));
        // The whole event is used as the failure message, so a wrong code shows the full answer.
        assertEquals(event().toString(), code, event().getInt("code"));
    }

    @Test
    public void connectGivesTheUserAndDisconnectEndsRoomCalls() throws Exception {
        assertEquals("alice", event().getString("info"));
        // An empty token is refused with TOKEN_INCORRECT.
        RongCloudIMStatic.connect("");
        assertCode("connect", RongIMClient.TOKEN_INCORRECT);
        RongCloudIMStatic.connect(RongIMClient.getToken("alice"));
        RongCloudIMStatic.disconnect();
        assertCode("disconnect", 0);
        // After disconnect, room calls are refused with NOT_CONNECTED.
        RongCloudIMStatic.joinChatRoom(room, 1);
        assertCode("joinChatRoom", RongIMClient.NOT_CONNECTED);
    }

    @Test
    public void joinAnswersHistoryAndQuitLeaves() throws Exception {
        // Asking for 2 history messages gives the newest two, newest first: m3 at index 0, sent by
        // bob like the rest.
        RongCloudIMStatic.joinChatRoom(room, 2);
        JSONArray history = event().getJSONArray("info");
        assertEquals(2, history.length());
        assertEquals("m3", history.getJSONObject(0).getString("content"));
        assertEquals("bob", history.getJSONObject(1).getString("senderUserId"));
        RongCloudIMStatic.quitChatRoom(room);
        assertCode("quitChatRoom", 0);
        RongCloudIMStatic.getAllChatRoomEntries(room);
        // Once the room has been left, entry calls on it fail with NOT_IN_CHATROOM.
        assertCode("getAllChatRoomEntries", RongIMClient.NOT_IN_CHATROOM);

        RongCloudIMStatic.login(room);
        RongCloudIMStatic.getChatRoomInfo(room, "1");
        // With count 1, members lists only bob, while memberCount still reports both members, 2.
        assertEquals(2, event().getJSONObject("info").getInt("memberCount"));
        assertEquals("[\"bob\"]", event().getJSONObject("info").getJSONArray("members").toString());
        RongCloudIMStatic.logout();
        assertCode("logout", 0);
        // logout left the current room, so the same query now fails.
        RongCloudIMStatic.getChatRoomInfo(room, "1");
        assertCode("getChatRoomInfo", RongIMClient.NOT_IN_CHATROOM);
    }

    @Test
    public void historyBeforeATimestampNewestFirst() throws Exception {
        RongCloudIMStatic.joinChatRoom(room, 0);
        // all is newest first, so all.get(0) is m3; history before its sentTime holds m2 and then
        // m1, two messages.
        List<RongIMClient.Message> all = other.getChatroomHistoryMessages(room, Long.MAX_VALUE, 10);
        RongCloudIMStatic.getChatroomHistoryMessages(room, String.valueOf(all.get(0).sentTime));
        JSONArray older = event().getJSONArray("info");
        assertEquals(2, older.length());
        assertEquals("m2", older.getJSONObject(0).getString("content"));
        // A non-numeric timestamp fails Long.parseLong, which call reports as PARAMETER_ERROR.
        RongCloudIMStatic.getChatroomHistoryMessages(room, "yesterday");
        assertCode("getChatroomHistoryMessages", RongIMClient.PARAMETER_ERROR);
    }

    @Test
    public void entriesOwnedByAnotherMemberNeedForce() throws Exception {
        RongCloudIMStatic.joinChatRoom(room, 0);
        // The entry setters act on the room joined just above, not on an argument.
        RongCloudIMStatic.setChatRoomEntry("aliceKey", "a");
        assertCode("setChatRoomEntry", 0);
        // bob set bobKey without force, so alice's plain set is refused.
        RongCloudIMStatic.setChatRoomEntry("bobKey", "x");
        assertCode("setChatRoomEntry", RongIMClient.ENTRY_NOT_OWNED);
        RongCloudIMStatic.getChatRoomEntry("bobKey", room);
        assertEquals("b", event().getJSONObject("info").getString("bobKey"));
        RongCloudIMStatic.forceSetChatRoomEntry("bobKey", "x");
        RongCloudIMStatic.getAllChatRoomEntries(room);
        // The expected text also fixes the key order: bob's key first, then alice's.
        assertEquals("{\"bobKey\":\"x\",\"aliceKey\":\"a\"}", event().getJSONObject("info").toString());
        RongCloudIMStatic.getChatRoomEntry("none", room);
        assertCode("getChatRoomEntry", RongIMClient.ENTRY_NOT_FOUND);

        // bob takes bobKey back with force, so the removals below meet an entry he owns.
        other.setChatRoomEntry(room, "bobKey", "b", true);
        RongCloudIMStatic.removeChatRoomEntry("bobKey", room);
        assertCode("removeChatRoomEntry", RongIMClient.ENTRY_NOT_OWNED);
        RongCloudIMStatic.forceRemoveChatRoomEntry("bobKey", room);
        assertCode("forceRemoveChatRoomEntry", 0);

        other.setChatRoomEntry(room, "bobKey", "b", false);
        // k1 is new and is set; bobKey belongs to bob, so it alone is listed in info.
        RongCloudIMStatic.setChatRoomEntries("{\"k1\":\"1\",\"bobKey\":\"2\"}", room);
        assertEquals("[\"bobKey\"]", event().getJSONArray("info").toString());
        // k1, set by alice, is removed, while bobKey is refused again.
        RongCloudIMStatic.removeChatRoomEntries("[\"k1\",\"bobKey\"]", room);
        assertEquals("[\"bobKey\"]", event().getJSONArray("info").toString());
        // bob's value survived both batch calls unchanged.
        assertEquals("b", other.getChatRoomEntry(room, "bobKey"));
    }
}
