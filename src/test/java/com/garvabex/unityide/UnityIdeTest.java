/*
 * Covers UnityIdeActivity's first-run consent dialogs and the static bridge that Unity code calls.
 * BridgeIDECall keeps process-wide state, namely the registered host, the photo browser and the
 * context, so tearDown clears the host and the browser after every test. With no host registered,
 * each bridge call answers a fixed failure. With the Host class below registered, calls reach it,
 * some on the calling thread and some posted to the main looper. BridgeNativeCall carries messages
 * the other way, to a registered notification callback.
 */
package com.garvabex.unityide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.unityide.controller.BridgeIDECall;
import com.garvabex.unityide.controller.BridgeNativeCall;
import com.garvabex.unityide.controller.IIDECallNativeInterface;
import com.garvabex.unityide.models.PhotoList;
import com.garvabex.unityide.unitycall.CallbackBool;
import com.garvabex.unityide.unitycall.CallbackDouble;
import com.garvabex.unityide.unitycall.CallbackString;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityIdeTest {

    @After
    public void tearDown() {
        BridgeIDECall.setIdeCallNative(null);
        // A test's activity that is finished but never destroyed keeps its browser registered.
        BridgeIDECall.setPhotoBrowser(null);
    }

    /**
     * Checks the newest dialog's title, clicks a button and idles the main looper so that the
     * dialog the click leads to is shown before the next call. Calls must follow the dialog chain
     * in order.
     */
    private static AlertDialog dialog(String title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static boolean firstIn(UnityIdeActivity activity) {
        // Consent is stored as isFirstIn false; a missing value reads as true, meaning no consent
        // has been given yet.
        return activity.getSharedPreferences("com.garvabex.scratch.pass", 0).getBoolean("isFirstIn", true);
    }

    @Test
    public void consentDialogsRecordConsentOrFinish() {
        ActivityController<UnityIdeActivity> controller = Robolectric.buildActivity(UnityIdeActivity.class).setup();
        UnityIdeActivity activity = controller.get();
        assertNotNull(BridgeIDECall.getPhotoBrowser());
        dialog("个人信息保护指引", DialogInterface.BUTTON_POSITIVE);
        dialog("青少年保护", DialogInterface.BUTTON_NEGATIVE);
        // Declining the guardian's consent after declining youth protection finishes the activity
        // without recording consent.
        dialog("征求监护人意见", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(firstIn(activity));
        // Destroying the activity unregisters its photo browser.
        controller.destroy();
        assertNull(BridgeIDECall.getPhotoBrowser());

        activity = Robolectric.buildActivity(UnityIdeActivity.class).setup().get();
        dialog("个人信息保护指引", DialogInterface.BUTTON_POSITIVE);
        // Accepting both dialogs records consent, so the next activity opens with no dialog: the
        // newest dialog is still the one from before.
        dialog("青少年保护", DialogInterface.BUTTON_POSITIVE);
        assertFalse(firstIn(activity));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(UnityIdeActivity.class).setup();
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declineFinishesAndGuardianConsentIsRecorded() {
        UnityIdeActivity activity = Robolectric.buildActivity(UnityIdeActivity.class).setup().get();
        dialog("个人信息保护指引", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(UnityIdeActivity.class).setup().get();
        dialog("个人信息保护指引", DialogInterface.BUTTON_POSITIVE);
        // Declining youth protection leads to the guardian dialog, and accepting that dialog also
        // records consent.
        dialog("青少年保护", DialogInterface.BUTTON_NEGATIVE);
        dialog("征求监护人意见", DialogInterface.BUTTON_POSITIVE);
        assertFalse(firstIn(activity));
    }

    /** The embedding app's part, as the README's example does it. */
    static class Host implements IIDECallNativeInterface {
        final List<String> calls = new ArrayList<>();

        private void call(String name) {
            // Each call is recorded by name, with "@ui" added when it ran on the main looper, so
            // the test can see which calls were posted there.
            calls.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : ""));
        }

        @Override public void isInitFinished(CallbackBool callbackBool) { call("isInitFinished"); callbackBool.CallFuncBool(false); }
        @Override public void onSendCapScreen(byte[] jpgBytes) { call("onSendCapScreen"); }
        @Override public void onShowIM(boolean isShow) { call("onShowIM"); }
        @Override public String getMaterialsBasePath() { call("getMaterialsBasePath"); return "/materials"; }
        @Override public void saveDraft(byte[] cgsData, CallbackString callbackString) { call("saveDraft"); }
        @Override public void saveLightDraft(String draft, CallbackString callbackString) { call("saveLightDraft"); }
        @Override public void saveSnapshot(byte[] bytes, CallbackString callbackString) { call("saveSnapshot"); }
        @Override public void saveHomework(byte[] cgsData, String name, CallbackString callbackString, CallbackDouble progress) {
            call("saveHomework " + name);
            // Reports progress 0.5 before the result, which carries the data length.
            progress.CallFuncDouble(true, 0.5);
            callbackString.CallFuncString(true, "saved " + cgsData.length);
        }
        @Override public String getChapterAndUserInfos() { call("getChapterAndUserInfos"); return "{}"; }
        @Override public void onChapterComplete() { call("onChapterComplete"); }
        @Override public void onLoadChapterComplete() { call("onLoadChapterComplete"); }
        @Override public void quitClassRoom() { call("quitClassRoom"); }
        @Override public void onStageBtnClickTimes(int times) { call("onStageBtnClickTimes"); }
        @Override public void onShowPrompt() { call("onShowPrompt"); }
        @Override public void onShowAllTaskView() { call("onShowAllTaskView"); }
        @Override public void redoIde() { call("redoIde"); }
        @Override public void sureToJumpChapter() { call("sureToJumpChapter"); }
        @Override public void onDataCollection(String eventName, String bundleId, String extra) { call("onDataCollection"); }
        @Override public void onFirstFrameRendered() { call("onFirstFrameRendered"); }
    }

    /** The activity manager's part in the used memory: this process's PSS, 1234 KB. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // The other PSS fields stay 0, so total PSS is 1234 KB, which the bridge answers as
            // 1234 * 1024 bytes.
            info.otherPss = 1234;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    @Config(shadows = ProcessMemoryActivityManager.class)
    public void bridgeCallsReachTheRegisteredHostOrAnswerFailure() throws Exception {
        UnityIdeActivity activity = Robolectric.buildActivity(UnityIdeActivity.class).setup().get();
        List<String> answers = new ArrayList<>();
        // With no host, nativeInitFinished answers true, saveDraft answers false with an empty
        // string, getMaterialsBasePath answers false, and onChapterComplete does nothing.
        BridgeIDECall.nativeInitFinished(value -> answers.add("init " + value));
        BridgeIDECall.saveDraft(new byte[1], (ok, value) -> answers.add("draft " + ok + " '" + value + "'"));
        BridgeIDECall.getMaterialsBasePath((ok, value) -> answers.add("path " + ok));
        BridgeIDECall.onChapterComplete();
        assertEquals("[init true, draft false '', path false]", answers.toString());
        // With no photo browser, openPhotoBrowser answers false and null at once.
        BridgeIDECall.setPhotoBrowser(null);
        BridgeIDECall.openPhotoBrowser(10, 10, (ok, value) -> answers.add("photos " + ok + " " + value));
        assertEquals("photos false null", answers.get(3));

        Host host = new Host();
        BridgeIDECall.setIdeCallNative(host);
        answers.clear();
        // Unity calls from its own thread.
        Thread unity = new Thread(() -> {
            BridgeIDECall.nativeInitFinished(value -> answers.add("init " + value));
            BridgeIDECall.onChapterComplete();
            BridgeIDECall.getMaterialsBasePath((ok, value) -> answers.add("path " + value));
            BridgeIDECall.saveHomework(new byte[3], "scene1", (ok, value) -> answers.add(value), (ok, p) -> answers.add("progress " + p));
            BridgeIDECall.onDataCollection("e", null, "x");
        });
        unity.start();
        unity.join();
        // Calls that return data run on the Unity thread and answer in order. isInitFinished and
        // onChapterComplete are posted to the main looper and run only at this idle, so "init
        // false" comes last.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[path /materials, progress 0.5, saved 3, init false]", answers.toString());
        assertEquals(List.of("getMaterialsBasePath", "saveHomework scene1", "onDataCollection",
                "isInitFinished@ui", "onChapterComplete@ui"), host.calls);

        // The memory figures come straight from ActivityManager.MemoryInfo.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        memory.availMem = 1_000_000_000L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(4_000_000_000L, BridgeIDECall.getTotalMemorySize());
        assertEquals(1_000_000_000L, BridgeIDECall.getAvailableMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes a block count of 100, 20 free blocks and 10 available blocks. With
        // 4096-byte blocks the total is 100 * 4096, and the free size reported is the available
        // count, 10 * 4096.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(100 * 4096, BridgeIDECall.getTotalStorageSize());
        assertEquals(10 * 4096, BridgeIDECall.getFreeStrorageSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage gives -1 for free space.
        assertEquals(-1, BridgeIDECall.getFreeStrorageSize());
        long[] used = {-1};
        // The used-memory answer arrives asynchronously, so the test polls up to 100 times at 20
        // ms intervals until the callback has set a value.
        BridgeIDECall.getUsedMemorySize((ok, value) -> used[0] = value);
        for (int i = 0; i < 100 && used[0] < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1234 * 1024L, used[0]);
        // Without a context, the available memory is 0.
        BridgeIDECall.setContext(null);
        assertEquals(0, BridgeIDECall.getAvailableMemorySize());
        activity.finish();

        List<String> notes = new ArrayList<>();
        // With no notification callback registered the message is dropped; after registering, each
        // message arrives as its id and text.
        BridgeNativeCall.registerNotification(null);
        BridgeNativeCall.sendMessageToIde("1", "dropped");
        BridgeNativeCall.registerNotification((id, message) -> notes.add(id + ":" + message));
        BridgeNativeCall.sendMessageToIde("2", "hello");
        assertEquals("[2:hello]", notes.toString());
    }

    @Test
    public void photoBrowserAnswersTheScaledSelectionOrCancelOnce() throws Exception {
        UnityIdeActivity activity = Robolectric.buildActivity(UnityIdeActivity.class).setup().get();
        List<Object> answers = new ArrayList<>();
        BridgeIDECall.openPhotoBrowser(50, 50, (ok, value) -> answers.add(ok ? value : "cancel"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser offers Camera and Photo album. Item 1 opens the picture selector activity,
        // which must resolve, that is, be declared for the app.
        assertEquals("[Camera, Photo album]", java.util.Arrays.toString(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(1);
        android.content.Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.luck.picture.lib.PictureSelectorWeChatStyleActivity", picker.getComponent().getClassName());
        assertNotNull(activity.getPackageManager().resolveActivity(picker, 0));

        File file = new File(activity.getFilesDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia picked = new LocalMedia();
        picked.setPath(file.getPath());
        picked.setWidth(200);
        picked.setHeight(100);
        // The selection holds a 200x100 image and an entry whose file is absent; only the existing
        // image comes back.
        LocalMedia missing = new LocalMedia();
        missing.setPath(new File(activity.getFilesDir(), "none.png").getPath());
        missing.setWidth(10);
        missing.setHeight(10);
        OnResultCallbackListener<LocalMedia> listener =
                ReflectionHelpers.getField(BridgeIDECall.getPhotoBrowser(), "resultCallbackListener");
        listener.onResult(List.of(picked, missing));
        // The scaled answer arrives asynchronously, so the test polls up to 200 times at 20 ms
        // intervals.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        PhotoList photos = (PhotoList) answers.get(0);
        assertEquals(1, photos.getPhotoNum());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photos.getPhotoAt(0), 0, photos.getPhotoAt(0).length, size);
        // The image is scaled to fit 50x50 with its aspect ratio kept: 200x100 times 0.25 gives
        // 50x25.
        assertEquals(50, size.outWidth);
        assertEquals(25, size.outHeight);

        BridgeIDECall.openPhotoBrowser(50, 50, (ok, value) -> answers.add(ok ? value : "cancel"));
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the chooser dialog and then the picker yields a single cancel answer.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        listener.onCancel();
        assertEquals(List.of("cancel"), answers.subList(1, answers.size()));
    }
}
