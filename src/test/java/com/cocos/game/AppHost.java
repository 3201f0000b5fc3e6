/*
 * Test harness for every Robolectric test here. start clears FileProvider's cache, points external
 * storage at a fresh temp folder and registers HTAudioService for bindService. It then builds
 * AppActivity through setup and drains the main looper. The remaining helpers read back what the
 * app logged: logs by tag, script for the CocosScript tag, and until and await to poll the looper
 * with real sleeps until an expected message appears.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.cocos.game.htaudio.HTAudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does under Robolectric, doing only the host's part: the binding
 * that Android makes for bindService (Robolectric hands a null binder unless told the service).
 */
public class AppHost {

    public static ActivityController<AppActivity> start() {
        // FileProvider keeps its roots per authority for the process; each test has new folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The device's shared storage, with its public folders (Download, Pictures) inside it.
        java.nio.file.Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard");
        // Both the storage root and the public folders resolve to the same temp folder, so a
        // public folder such as Download sits directly under the root.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Application app = RuntimeEnvironment.getApplication();
        HTAudioService service = Robolectric.buildService(HTAudioService.class).create().get();
        // The service is created by hand and its onBind result registered, so every bindService to
        // that component gets this binder back.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HTAudioService.class), service.onBind(null));
        // setup runs create, start, postCreate, resume and visible in order; idle then runs
        // whatever those steps posted.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs every task already due on the main looper without moving the clock, so delayed
        // posts wait for until.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under tag, in order. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What reached the game's script: "<event>: <argument>" or "eval: <expression>". */
    public static List<String> script() {
        return logs("CocosScript");
    }

    /**
     * Runs the main looper, with the device's clock going on at about the pace of real time, until
     * done holds, for at most 10 s.
     */
    public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s cap. Moving the clock lets delayed posts run, and the
        // real sleep gives other threads time to log. done is checked before each round, so a
        // condition that already holds costs nothing.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Waits as until does for a message under tag that starts with prefix. */
    public static String await(String tag, String prefix) throws InterruptedException {
        until(() -> find(tag, prefix) != null);
        // find runs again because until returns silently on timeout; a null here means the 10 s
        // ran out without a match.
        String message = find(tag, prefix);
        if (message == null) {
            throw new AssertionError("no " + tag + " message starting with " + prefix + " in " + logs(tag));
        }
        return message;
    }

    private static String find(String tag, String prefix) {
        // Returns the earliest matching message in log order, not the latest.
        for (String message : logs(tag)) {
            if (message.startsWith(prefix)) {
                return message;
            }
        }
        return null;
    }
}
