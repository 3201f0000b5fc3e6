/*
 * Checks the live-lesson view and the local HTTP server that carries its start and quit events.
 * The view test starts, closes and restarts the Unity player inside the activity's content frame
 * and checks which lifecycle calls reach it. The server tests talk to the server over loopback,
 * through both raw sockets and HttpURLConnection. They check the replies, the events sent to the
 * script, and the empty address reported when no port is free.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityLiveTest {

    /**
     * Returns the first UnityPlayer among the frame's direct children, or null when none is
     * attached.
     */
    private static UnityPlayer player(FrameLayout content) {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof UnityPlayer) {
                return (UnityPlayer) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void liveViewStartsClosesAndRestarts() throws Exception {
        ActivityController<AppActivity> controller = AppHost.start();
        AppActivity activity = controller.get();
        FrameLayout content = activity.findViewById(activity.contentViewId);
        // The launch argument is stored in player prefs under HTLiveSDKLaunchArgs.
        AppActivity.hetaolive_startLive("{\"room\":1}");
        AppHost.idle();
        assertEquals("{\"room\":1}", activity.getSharedPreferences("com.garvabex.xhtxy.v2.playerprefs", 0)
                .getString("HTLiveSDKLaunchArgs", null));
        UnityPlayer player = player(content);
        assertNotNull(player);
        assertTrue(player.getChildAt(0) instanceof SurfaceView);
        // Pausing the activity forwards exactly one pause to the player while it is shown.
        controller.pause();
        assertEquals(1, Collections.frequency(AppHost.logs("UnityPlayer"), "pause"));

        AppActivity.sendUnityCloseMessage();
        AppHost.idle();
        // Closing detaches the player from the frame and removes its SurfaceView.
        assertNull(player(content));
        assertEquals(0, player.getChildCount());
        controller.resume();
        controller.get().onLowMemory();
        // While the player is closed, low-memory calls are not forwarded to it.
        assertEquals(0, Collections.frequency(AppHost.logs("UnityPlayer"), "lowMemory"));

        AppActivity.hetaolive_startLive("again");
        AppHost.idle();
        // A second start reattaches the same player instance and sends it a restart message
        // instead of building a new one.
        assertSame(player, player(content));
        assertTrue(player.getChildAt(0) instanceof SurfaceView);
        assertTrue(AppHost.logs("UnityPlayer").contains("UnitySendMessage Launcher.Restart()"));
        controller.get().onLowMemory();
        assertTrue(AppHost.logs("UnityPlayer").contains("lowMemory"));
    }

    private static int post(String url, String body, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // A five-second read timeout makes a stalled server fail the test rather than hang it.
        connection.setReadTimeout(5000);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode returns 4xx codes without throwing, so error statuses can be asserted.
        int status = connection.getResponseCode();
        if (status == 200) {
            try (InputStream in = connection.getInputStream()) {
                // Only a 200 response replaces lastBody, so after an error it still holds the
                // previous body.
                lastBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return status;
    }

    /**
     * post and the raw-socket exchange both write here, and the tests read the latest reply body
     * from it.
     */
    private static String lastBody;

    @Test
    public void liveServerAnswersStartAndQuitOverASocket() throws Exception {
        AppActivity activity = AppHost.start().get();
        AppActivity.hetaolive_getHttpServer(0);
        String started = AppHost.await("CocosScript", "onGetLocalServerBack: ");
        // The script receives JSON whose "value" field is the server's URL.
        String url = new JSONObject(started.substring("onGetLocalServerBack: ".length())).getString("value");
        assertTrue(url, url.startsWith("http://127.0.0.1:53"));
        // The socket is read by reflection to check that it is bound to a loopback address.
        ServerSocket listening = ReflectionHelpers.getField(activity.sHttpServer, "serverSocket");
        assertTrue(listening.getInetAddress().isLoopbackAddress());
        // A second request must send the script the identical message, carrying the same URL.
        AppActivity.hetaolive_getHttpServer(0);
        AppHost.idle();
        assertEquals(2, Collections.frequency(AppHost.script(), started));

        String start = "{\"type\":\"NORMAL\",\"data\":{\"eventName\":\"START_LIVE\",\"liveLocalServer\":\"http://127.0.0.1:9000\"}}";
        // The body comes in two pieces.
        byte[] body = URLEncoder.encode(start, "UTF-8").getBytes(StandardCharsets.UTF_8);
        try (Socket raw = new Socket(InetAddress.getLoopbackAddress(), listening.getLocalPort())) {
            OutputStream out = raw.getOutputStream();
            out.write(("POST / HTTP/1.1\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The body goes as the first 20 bytes, a flush and a pause, then the rest. The server
            // must keep reading until Content-Length bytes have arrived rather than handle a
            // single read.
            out.write(body, 0, 20);
            out.flush();
            Thread.sleep(200);
            out.write(body, 20, body.length - 20);
            // Reads to the end of the stream, so the server must close the connection after
            // replying.
            String answer = new String(raw.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
            lastBody = answer.substring(answer.indexOf("\r\n\r\n") + 4);
        }
        // The reply echoes liveLocalServer as startHost, and the script gets an "open" event
        // carrying the same value.
        assertEquals("http://127.0.0.1:9000", new JSONObject(lastBody).getString("startHost"));
        assertTrue(AppHost.await("CocosScript", "onPelvibexLiveStartEndBack: {\"type\":\"open\"").contains("9000"));

        // A live view must be showing for the quit to close it.
        AppActivity.hetaolive_startLive("live");
        AppHost.idle();
        String quit = "{\"type\":\"NORMAL\",\"data\":{\"eventName\":\"QUIT\",\"ret\":\"完成\"}}";
        // This body is sent as plain JSON, not URL-encoded, and is still accepted.
        assertEquals(200, post(url, quit, "POST"));
        assertEquals("quit", new JSONObject(lastBody).getString("quitType"));
        AppHost.await("CocosScript", "onPelvibexLiveStartEndBack: {\"type\":\"end\",\"value\":\"完成\"}");
        assertNull(player(activity.findViewById(activity.contentViewId)));

        // A body without the type and data envelope gets 400, as does one that is not JSON. A GET
        // gets 405.
        assertEquals(400, post(url, "{\"ret\":\"50%\"}", "POST"));
        assertEquals(400, post(url, "not json", "POST"));
        assertEquals(405, post(url, null, "GET"));
    }

    @Test
    public void noFreePortTellsTheScriptAnEmptyAddress() throws Exception {
        AppHost.start();
        List<ServerSocket> taken = new ArrayList<>();
        // Occupies ports 5331 to 5380. The test relies on this range covering every port the
        // server tries.
        for (int port = 5331; port < 5381; port++) {
            try {
                taken.add(new ServerSocket(port));
            } catch (java.io.IOException alreadyTaken) {
                // held by an earlier test's server
            }
        }
        AppActivity.hetaolive_getHttpServer(0);
        AppHost.await("CocosScript", "onGetLocalServerBack: {\"type\":\"httpstart\",\"value\":\"\"}");
        // The ports are released at the end so later tests can bind them.
        for (ServerSocket socket : taken) {
            socket.close();
        }
    }
}
