/*
 * Drives HTAudioPlayHelper and its HTAudioService end to end, using generated WAV files served
 * over loopback HTTP. setUp starts the server on a free port, registers a 400 ms /a.wav and a 20 s
 * /long.wav, and starts the app. Paths that are never registered answer 404 and so act as failing
 * loads. Results show up as htAudioPlayerCallbacks lines sent to the script, as notifications and
 * toasts, and as static helper fields read by reflection. Queries that return a value go through
 * fromGameThread, and background behaviour is reached by pausing the activity controller that
 * setUp keeps.
 */
package com.cocos.game.htaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cocos.game.AppActivity;
import com.cocos.game.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private HttpServer server;
    private String base;
    private ActivityController<AppActivity> app;

    /** A mono 16-bit WAV of the given length. */
    static byte[] wav(int millis) {
        int rate = 8000;
        int dataLength = rate * millis / 1000 * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        // The fmt chunk holds length 16, format 1 (PCM) and one channel, then byte rate rate * 2
        // and block align 2, as 16-bit mono needs.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        wav.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataLength);
        for (int i = 0; i < dataLength / 2; i++) {
            // An amplitude of 8000 keeps every sample well inside the 16-bit range.
            wav.putShort((short) (Math.sin(i / 4.0) * 8000));
        }
        return wav.array();
    }

    private void serve(String path, byte[] body, String type) {
        // Each path returns the same body with its length as Content-Length; the server answers
        // unknown paths with 404.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/a.wav", wav(400), "audio/wav");
        serve("/long.wav", wav(20000), "audio/wav");
        app = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Calls from the game thread, which waits for the main thread. */
    static <T> T fromGameThread(Callable<T> call) throws Exception {
        // Runs the call on a fresh thread and keeps idling the main looper every 10 ms until the
        // call completes, so any main-thread work the call waits for can run. task.get rethrows a
        // failure wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            AppHost.idle();
            Thread.sleep(10);
        }
        return task.get();
    }

    @Test
    public void playUrlLoadsAndPlaysToTheEnd() throws Exception {
        // Before any URL has loaded, play refuses.
        assertFalse(fromGameThread(HTAudioPlayHelper::play));
        HTAudioPlayHelper.playUrl(base + "/a.wav", "专辑", "第一课", null);
        AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"loadscuess\"}");
        // Duration is in seconds, so the 400 ms file gives about 0.4.
        assertEquals(0.4f, fromGameThread(HTAudioPlayHelper::duration), 0.05f);
        assertTrue(fromGameThread(HTAudioPlayHelper::play));
        AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"playend\"}");
    }

    @Test
    public void failedLoadIsReportedAndPlayRefusedUntilANewUrlLoads() throws Exception {
        // The path is unregistered, so the server's 404 makes the load fail, and play stays
        // refused until a later load succeeds.
        HTAudioPlayHelper.playUrl(base + "/missing.wav", "专辑", "缺失", null);
        AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"loadfail\"}");
        assertFalse(fromGameThread(HTAudioPlayHelper::play));
        assertEquals("媒体服务器出现错误", ShadowToast.getTextOfLatestToast());

        HTAudioPlayHelper.playUrl(base + "/a.wav", "专辑", "第一课", null);
        AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"loadscuess\"}");
        assertTrue(fromGameThread(HTAudioPlayHelper::play));
        // Seeking while paused moves the position to 0.2 s without resuming playback.
        HTAudioPlayHelper.pause();
        HTAudioPlayHelper.setCurrentTime(0.2f);
        AppHost.idle();
        assertEquals(0.2f, fromGameThread(HTAudioPlayHelper::currentTime), 0.05f);
        // Stopping before the end means no playend line is ever sent, and the failed load above
        // sent none either.
        HTAudioPlayHelper.stop();
        AppHost.idle();
        assertFalse(AppHost.script().toString().contains("playend"));
    }

    /**
     * Wraps album entries in the {"list":[...]} object that playAlbum parses.
     */
    private static String album(String... entries) {
        return "{\"list\":[" + String.join(",", entries) + "]}";
    }

    @Test
    public void albumEntriesPlayByUrlOrByTheirChapterRequest() throws Exception {
        // The chapter reply carries unitData as a JSON string nested inside the data object. Only
        // the second of its two chapter URLs can load, yet the test expects a successful load.
        String unitData = "{\"parts\":[{\"chapters\":[{\"item\":{\"videoUrl\":\"" + base + "/missing.wav\"}},"
                + "{\"item\":{\"videoUrl\":\"" + base + "/a.wav\"}}]}]}";
        serve("/chapter", new JSONObject().put("errCode", 0).put("data", new JSONObject().put("unitData", unitData))
                .toString().getBytes(StandardCharsets.UTF_8), "application/json");
        // A non-zero errCode is the chapter request's failure case.
        serve("/nochapter", "{\"errCode\":1}".getBytes(StandardCharsets.UTF_8), "application/json");
        String byUrl = "{\"url\":\"" + base + "/a.wav\",\"title\":\"t0\",\"album\":\"A\"}";
        String byRequest = "{\"request\":\"" + base + "/chapter\",\"title\":\"t1\",\"album\":\"A\"}";
        String untitled = "{\"url\":\"" + base + "/a.wav\",\"album\":\"A\"}";
        String failing = "{\"request\":\"" + base + "/nochapter\",\"title\":\"t3\",\"album\":\"A\"}";

        // Index 1 selects the byRequest entry, so its audio comes from the chapter reply rather
        // than from a url field.
        HTAudioPlayHelper.playAlbum(album(byUrl, byRequest), 1);
        AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"loadscuess\"}");
        assertEquals(1, index());
        // Play shows the notification, which stays after the end; a stop takes it away.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The album is replaced by one whose entry at index 1 has no title, or whose chapter
        // request fails. Either way playback stops, the notification goes away and the index
        // resets to -1.
        for (String stopping : new String[]{untitled, failing}) {
            assertTrue(fromGameThread(HTAudioPlayHelper::play));
            assertEquals(1, shadowOf(notifications).size());
            HTAudioPlayHelper.playAlbum(album(byUrl, stopping), 1);
            AppHost.until(() -> shadowOf(notifications).size() == 0);
            assertEquals(0, shadowOf(notifications).size());
            assertEquals(-1, index());
        }
        // Empty and null album strings must be tolerated without throwing.
        HTAudioPlayHelper.playAlbum("", 0);
        HTAudioPlayHelper.playAlbum(null, 0);
    }

    private static int index() {
        // Holds -1 when no album entry is current, as the stop cases above show.
        return ReflectionHelpers.getStaticField(HTAudioPlayHelper.class, "msCurPlayIdx");
    }

    @Test
    public void inTheBackgroundTheHelperDrivesTheAlbumAndReportsOnReturn() throws Exception {
        String entry = "{\"url\":\"" + base + "/long.wav\",\"title\":\"t\",\"album\":\"A\"}";
        String shortLast = "{\"url\":\"" + base + "/a.wav\",\"title\":\"t2\",\"album\":\"A\"}";
        // Two 20 s entries come first, then a 400 ms one. Pausing the activity leaves the helper
        // to advance the album on its own.
        HTAudioPlayHelper.playAlbum(album(entry, entry, shortLast), 0);
        AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"loadscuess\"}");
        app.pause();
        // Back from the first entry wraps to the last, which plays to its end and goes on to the first.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(HTAudioConst.PREV));
        AppHost.until(() -> index() != 0);
        assertEquals(2, index());
        // The short last entry ends within a second, and play then continues at index 0.
        AppHost.until(() -> index() == 0);
        assertEquals(0, index());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(HTAudioConst.NEXT));
        AppHost.until(() -> index() != 0);
        assertEquals(1, index());
        // A one-unit countdown that ends in the background only sets mIsCountDownEndInBack. The
        // timeout is reported on resume inside refresh_info, together with the current index.
        HTAudioPlayHelper.startTimeCount(1);
        AppHost.until(() -> ReflectionHelpers.<Boolean>getStaticField(HTAudioPlayHelper.class, "mIsCountDownEndInBack"));
        app.resume();
        String info = AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"refresh_info\"");
        assertTrue(info, info.contains("\"timeout\":true"));
        assertTrue(info, info.contains("\"idx\":"));
    }

    @Test
    public void countdownEndsInTheForegroundUnlessStopped() throws Exception {
        // Over 2 s of idled main-looper time, the stopped countdown sends nothing. Of the two
        // countdowns started back to back, exactly one timeout line is sent.
        HTAudioPlayHelper.startTimeCount(1);
        HTAudioPlayHelper.stopTimeCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HTAudioPlayHelper.startTimeCount(5);
        HTAudioPlayHelper.startTimeCount(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, Collections.frequency(AppHost.script(), "htAudioPlayerCallbacks: {\"type\":\"timeout\"}"));
    }

    @Test
    public void notificationShowsWhilePlayingAndItsControlsReachThePlayer() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        HTAudioPlayHelper.playUrl(base + "/long.wav", "专辑", "第二课", null);
        AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"loadscuess\"}");
        assertTrue(fromGameThread(HTAudioPlayHelper::play));
        // Playing shows one notification, and after cancelAll the minute refresh puts it back.
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        minuteRefresh();
        assertEquals(1, shadowOf(notifications).size());
        // CLOSE removes the notification for good, as the next refresh shows. It also pauses
        // playback, which is reported as a pause line.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(HTAudioConst.CLOSE));
        AppHost.idle();
        assertEquals(0, shadowOf(notifications).size());
        minuteRefresh();
        assertEquals(0, shadowOf(notifications).size());
        AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"pause\"}");
        HTAudioPlayHelper.pause();
        AppHost.idle();
        assertFalse(isPlaying());
        // PLAY from the notification resumes playback, reported as a play line.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(HTAudioConst.PLAY));
        AppHost.await("CocosScript", "htAudioPlayerCallbacks: {\"type\":\"play\"}");

        // Given the action "button_clicked", the notification's click receiver brings up
        // AppActivity.
        Intent click = new Intent(RuntimeEnvironment.getApplication(), HTAudioNotificationClickReceiver.class)
                .setAction("button_clicked");
        new HTAudioNotificationClickReceiver().onReceive(RuntimeEnvironment.getApplication(), click);
        assertEquals(AppActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());

        // After destory the helper refuses play and reports a duration of 0.
        HTAudioPlayHelper.getInstace().destory();
        assertFalse(fromGameThread(HTAudioPlayHelper::play));
        assertEquals(0f, fromGameThread(HTAudioPlayHelper::duration), 0f);
        // A new activity, as on recreation, binds the same helper again.
        AppHost.start();
        assertTrue(HTAudioPlayHelper.getInstace().isHadService());
    }

    /**
     * Reads the helper's bound service from its mAudioService field.
     */
    private static HTAudioService service() {
        return ReflectionHelpers.getField(HTAudioPlayHelper.getInstace(), "mAudioService");
    }

    private static boolean isPlaying() {
        return service().isPlaying();
    }

    /** Runs the service's minute refresh of the notification: the task its Timer runs every 60 s. */
    private static void minuteRefresh() throws Exception {
        // HTAudioService$1 is the binary name of the service's first anonymous class, here the
        // TimerTask whose one constructor takes the enclosing service. Adding or reordering
        // anonymous classes in HTAudioService changes that name and breaks this lookup.
        java.lang.reflect.Constructor<?> task = Class.forName(HTAudioService.class.getName() + "$1")
                .getDeclaredConstructor(HTAudioService.class);
        task.setAccessible(true);
        ((java.util.TimerTask) task.newInstance(service())).run();
        AppHost.idle();
    }
}
