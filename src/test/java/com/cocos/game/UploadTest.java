/*
 * Checks the app's upload, update-download and MD5 helpers under Robolectric against a local OSS
 * stub. setUp starts a fresh LocalOssServer and points the static Config.OSS_ENDPOINT at it before
 * starting the activity. That way every upload a test causes reaches the stub, including any that
 * starting the activity makes by itself. Outcomes are read two ways: AppHost.await waits for a
 * line sent to the script side that begins with a given prefix, and the stub returns what was
 * stored under a bucket and key. Tests that need uploads to fail stop the stub part-way, and
 * tearDown stops it once more at the end.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.oss.LocalOssServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private LocalOssServer oss;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        oss = new LocalOssServer();
        // Static and shared by all upload code, so each test sets it here, and one test later
        // points it at a server of its own.
        Config.OSS_ENDPOINT = oss.endpoint();
        activity = AppHost.start().get();
    }

    @After
    public void tearDown() {
        oss.stop();
    }

    /**
     * Writes the text under the activity's files directory, creating parent folders first so that
     * names such as "combine/x.png" work.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void uploadFileToOSSPutsTheFileAndTellsTheScriptItsUrl() throws Exception {
        File file = file("record.wav", "RIFF-audio");
        UploadHelper.uploadFileToOSS("hetaogo/record.wav", file.getPath(), "onUploaded");
        String event = AppHost.await("CocosScript", "onUploaded: ");
        // The reported URL ends in "/<bucket>/<key>", here "/math-thinking/hetaogo/record.wav",
        // and the stored bytes must equal the local file's bytes.
        assertTrue(event, event.endsWith("/math-thinking/hetaogo/record.wav"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), oss.object("math-thinking", "hetaogo/record.wav"));
    }

    @Test
    public void uploadFileToOSSSkipsMissingFilesAndEmptyCallbacksAndSendsNullOnFailure() throws Exception {
        // A missing local file gives no callback at all; the last assertion checks that
        // "onMissing" never reached the script.
        UploadHelper.uploadFileToOSS("k", new File(activity.getFilesDir(), "none").getPath(), "onMissing");
        File file = file("a.txt", "a");
        // An empty callback name still uploads but reports nothing, so the test idles the app
        // instead of awaiting a message before it checks the stored object.
        UploadHelper.uploadFileToOSS("k/a.txt", file.getPath(), "");
        AppHost.idle();
        assertNotNull(oss.object("math-thinking", "k/a.txt"));
        // With the stub stopped, the synchronous upload reports failure as the callback name
        // followed by "null".
        oss.stop();
        UploadHelper.uploadFileToOSS("k/b.txt", file.getPath(), "onFailed");
        assertEquals("onFailed: null", AppHost.await("CocosScript", "onFailed"));
        assertFalse(AppHost.script().toString().contains("onMissing"));
    }

    @Test
    public void asyncUploadReportsProgressThenUrlAndCancelRemovesTheTask() throws Exception {
        // 300000 NUL chars turned into 'x' give a 300000-byte file, large enough that a progress
        // line carrying totalBytes arrives before the URL.
        File file = file("big.bin", new String(new char[300000]).replace('\0', 'x'));
        UploadHelper.uploadFileToOSSAsync("records/big.bin", file.getPath(), "onAsync");
        String progress = AppHost.await("CocosScript", "onAsyncProgress: ");
        assertTrue(progress, progress.contains("\"totalBytes\":300000"));
        String done = AppHost.await("CocosScript", "onAsync: ");
        assertTrue(done, done.endsWith("/math-thinking/records/big.bin"));
        // A finished task leaves the task map, and so do the failed and cancelled tasks checked
        // below.
        assertTrue(UploadHelper.gDicUploadMap.isEmpty());

        // Cancelling with null or with an unknown key does nothing and must not throw.
        UploadHelper.cancelUploadFileToOSSAsync(null);
        UploadHelper.cancelUploadFileToOSSAsync("unknown");
        oss.stop();
        UploadHelper.uploadFileToOSSAsync("records/big.bin", file.getPath(), "onAsyncFail");
        // An async failure reports the callback with an empty value, unlike the synchronous
        // "null".
        assertEquals("onAsyncFail: ", AppHost.await("CocosScript", "onAsyncFail: "));
        assertTrue(UploadHelper.gDicUploadMap.isEmpty());

        // A task in flight: the server holds the request until the test lets it answer.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler signals that the request has arrived, then blocks for up to 5 s on release,
        // keeping the upload in flight while the test cancels it.
        held.createContext("/", exchange -> {
            arrived.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        held.start();
        Config.OSS_ENDPOINT = "http://127.0.0.1:" + held.getAddress().getPort();
        UploadHelper.uploadFileToOSSAsync("records/big.bin", file.getPath(), "onCancelled");
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // Cancellation takes the local file path, and it reports the same empty value as a failure
        // does.
        UploadHelper.cancelUploadFileToOSSAsync(file.getPath());
        assertEquals("onCancelled: ", AppHost.await("CocosScript", "onCancelled: "));
        // Releasing lets the blocked handler return instead of sitting out its 5 s wait.
        release.countDown();
        held.stop(0);
        assertTrue(UploadHelper.gDicUploadMap.isEmpty());
    }

    @Test
    public void scriptUploadsUseTheirKeysAndCapturesAreRemovedOnceUploaded() throws Exception {
        File photo = file("photo.jpg", "jpeg");
        // This entry point picks the key itself: "math-learning-record/" plus the file name, with
        // the fixed callback "onUploadFileToOSS".
        NativeUtils.uploadFileToOSS(photo.getPath());
        String url = AppHost.await("CocosScript", "onUploadFileToOSS: ");
        assertTrue(url, url.endsWith("/math-thinking/math-learning-record/photo.jpg"));

        file("combine/x.png", "png");
        // The path is relative to the files directory and keeps its folders in the key, so
        // "hetaocombine/" + tag + path gives "hetaocombine/tag1/combine/x.png".
        AppActivity.cocosUploadFileToOss("/combine/x.png", "tag1", "onCombine");
        AppHost.await("CocosScript", "onCombine: ");
        assertNotNull(oss.object("math-thinking", "hetaocombine/tag1/combine/x.png"));

        File capture = file("capture/c1.jpg", "c1");
        file("capture/c2.jpg", "c2");
        // Starting an activity uploads every file under capture/ to "math-learning-record/<name>"
        // and deletes each local copy once it is stored.
        AppHost.start();
        assertNotNull(oss.object("math-thinking", "math-learning-record/c1.jpg"));
        assertNotNull(oss.object("math-thinking", "math-learning-record/c2.jpg"));
        assertFalse(capture.exists());
    }

    @Test
    public void appUpdateDownloadsReportsProgressAndInstalls() throws Exception {
        File apk = new File(AppActivity.getSdcardPath(), "hetago.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{0});
        // Starting the download first deletes the stale APK at the destination; the shadowed
        // DownloadManager only records the enqueued request.
        AppActivity.startDownloadApk("http://127.0.0.1:9/app.apk");
        assertFalse(apk.exists());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // InstallReceiver keeps the id of the request it enqueued in a static field, which is how
        // the test finds that request.
        long id = ReflectionHelpers.getStaticField(InstallReceiver.class, "lastDownloadId");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertTrue(request.getDestination().getPath().endsWith("Download/hetago.apk"));
        // Progress comes from the request's totals and is sent as an eval of
        // onAndroidDownloadApk(total, soFar), so totals of 100 and 40 give
        // "onAndroidDownloadApk(100,40)".
        request.setTotalSize(100);
        request.setBytesSoFar(40);
        AppHost.await("CocosScript", "eval: onAndroidDownloadApk(100,40)");
        request.setBytesSoFar(100);
        AppHost.await("CocosScript", "eval: onAndroidDownloadApk(100,100)");

        // DownloadManager's broadcast reaches the receiver the manifest registers.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.idle();
        // The APK file is still absent at this completion, so the download is enqueued again,
        // making two requests.
        assertEquals(2, downloads.getRequestCount());
        Files.write(apk.toPath(), new byte[]{1});
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.idle();
        // With the file now present, completion starts an install intent whose content URI comes
        // from the app's file provider.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.garvabex.xhtxy.file_provider", install.getData().getAuthority());

        // The update screen is started for result with code 2222; feeding back result 0 is
        // reported as onAndroidForceUpdateState: 0.
        AppActivity.updateVersion(apk.getPath());
        AppHost.idle();
        assertEquals(2222, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(2222, 0, null);
        AppHost.await("CocosScript", "onAndroidForceUpdateState: 0");
    }

    @Test
    public void md5OfStringsAndFiles() throws Exception {
        // The expected value is the standard MD5 of "abc" in upper-case hex, and a file holding
        // the same bytes must give the same digest. A blank path and a missing file both give
        // null.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Util.encodeByMD5("abc"));
        File file = file("abc.txt", "abc");
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Util.getFileMD5ToString(file.getPath()));
        assertNull(MD5Util.getFileMD5ToString(" "));
        assertNull(MD5Util.getFileMD5(new File(activity.getFilesDir(), "missing")));
    }
}
