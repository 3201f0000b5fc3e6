/*
 * Drives the app's bridges to outside SDKs: WeChat login, share and mini-program calls, speech
 * recognition with upload of the recording, analytics with error reporting, and customer-service
 * chat. Each test starts AppActivity through AppHost, calls its static script entry points, and
 * waits for the log lines AppHost collects by tag. The "CocosScript" tag holds what reached the
 * script. Config.OSS_ENDPOINT is static, so it must point at the local server before start for
 * uploads to go there.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.garvabex.xhtxy.wxapi.WXEntryActivity;
import com.iflytek.cloud.SpeechRecognizer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import stubs.oss.LocalOssServer;

@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

    /** Starts WXEntryActivity with the intent WeChat sends for a login answer, through the SDK's channel. */
    private static void login(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        // The response fields go into the bundle first, and the token key is added after them so
        // the bundle carries both.
        resp.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args answer = new MMessageActV2.Args();
        answer.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        answer.targetClassName = WXEntryActivity.class.getName();
        answer.content = "weixin";
        answer.bundle = extras;
        // send returns true once the answer intent is handed to the application. Under Robolectric
        // it is recorded, not launched, so the next line takes it back and WXEntryActivity is
        // built from it by hand.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), answer));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // WXEntryActivity must finish itself during onCreate after handling the answer.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void wechatLoginAnswerReachesTheScriptAndCallsTakeTheNotInstalledPaths() throws Exception {
        AppActivity activity = AppHost.start().get();
        AppActivity.weixin_Init();
        AppActivity.wxLogin();
        login(BaseResp.ErrCode.ERR_OK, "c0de");
        AppHost.await("CocosScript", "eval: cc.TSSDKTool.wxLoginResult(\"c0de\")");
        // A cancelled login with a null code still reaches the script, as an empty string rather
        // than null.
        login(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        AppHost.await("CocosScript", "eval: cc.TSSDKTool.wxLoginResult(\"\")");

        // No WeChat app is installed here, so each call below takes its not-installed path: a
        // toast, a script call, and an alert dialog in turn.
        assertFalse(AppActivity.isWXAppInstalled());
        AppActivity.jumpToWeiXin("weixin://");
        // The toast is posted to the main looper, so it is read only after idling.
        AppHost.idle();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        AppActivity.goToMiniProgram("gh_1", "pages/index");
        AppHost.await("CocosScript", "eval: checkWXNoExist()");
        AppActivity.wxshare(0, 2, "https://example.org/room", null, null);
        AppHost.idle();
        assertEquals("您还没有安装微信！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // This call must start AppActivity again, bringing the game to the front.
        AppActivity.callJsbackFromWX();
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), front.getComponent().getClassName());
    }

    @Test
    public void speechIsRecognisedAndTheRecordingUploaded() throws Exception {
        // The local server must exist before start so that its endpoint can be set first.
        LocalOssServer oss = new LocalOssServer();
        Config.OSS_ENDPOINT = oss.endpoint();
        AppActivity activity = AppHost.start().get();
        AppActivity.initiflytek();
        // Without RECORD_AUDIO the first start only requests the permission. The second start,
        // after the grant, begins recognition.
        AppActivity.startiflytek("u7");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        AppActivity.startiflytek("u7");
        AppHost.await("CocosScript", "nativeIflytekEvent: start,");
        // Feeds two partial results into the recogniser, and the final result joins them in order.
        SpeechRecognizer.speak("你好", "世界");
        AppHost.await("CocosScript", "nativeIflytekEvent: volume_changed,777,");
        AppActivity.endiflytek();
        AppHost.await("CocosScript", "nativeIflytekEvent: end,");
        // The result carries the code 200, the joined text, and the address of the uploaded
        // recording, whose file name is built from the user id passed to startiflytek.
        String result = AppHost.await("CocosScript", "nativeIflytekEvent: result,200,你好世界,");
        assertTrue(result, result.endsWith("/math-thinking/hetaogo/u7_ise.wav"));
        // More than 44 bytes, the size of a standard WAV header, means audio data follows the
        // header.
        assertTrue(new File(activity.getFilesDir(), "u7_ise.wav").length() > 44);

        // Ending with no session running still reports an end, so two end events are counted.
        AppActivity.endiflytek();
        AppHost.idle();
        assertEquals(2, java.util.Collections.frequency(AppHost.script(), "nativeIflytekEvent: end,"));
        AppActivity.startiflytek("u7");
        AppActivity.endiflytek();
        // A start followed at once by an end, with nothing spoken, gives a result event with 10118
        // where 200 stood before.
        AppHost.await("CocosScript", "nativeIflytekEvent: result,10118");
        oss.stop();
    }

    @Test
    public void analyticsTrackAndErrorLog() throws Exception {
        // With storage allowed, start-up initialises the SDKs, Bugly among them.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.start();
        AppActivity.createSensorHandleCocos();
        AppHost.await("SensorsData", "start http://sensors.example/sa?project=mathpro autoTrack=15 crash=true");
        // mStrOaid is static and is added as the first property of every track. It is reset below
        // so it does not leak into later calls.
        AppActivity.mStrOaid = "oaid-1";
        AppActivity.sa_Login("user-9");
        // Traced: "a=1,b=,,c" splits on commas into a=1, then b= with an empty value, then an
        // empty item that is skipped, then c with no '=', which gets an empty value. The result is
        // a, b and c, in order.
        AppActivity.cocosTrack("play", "a=1,b=,,c");
        String track = AppHost.await("SensorsData", "track play ");
        assertTrue(track, track.contains("\"properties\":{\"oaid\":\"oaid-1\",\"a\":\"1\",\"b\":\"\",\"c\":\"\"}"));
        assertTrue(track, track.contains("\"login_id\":\"user-9\""));
        AppActivity.mStrOaid = "";

        AppActivity.uploadErrorLog("TypeError", "x is undefined");
        assertTrue(AppHost.await("SensorsData", "track cocosError ").contains("\"errLog\":\"x is undefined\""));
        AppHost.await("SensorsData", "flush ");
        // Bugly writes its record asynchronously, so the store is polled until the message
        // appears.
        AppHost.until(() -> buglyRecords().contains("x is undefined"));
        assertTrue(buglyRecords().contains("TypeError"));
    }

    /** The exception records Bugly keeps in its store until they are sent. */
    private static String buglyRecords() {
        // This is Bugly's database file. Until it exists there are no records, and the method
        // gives an empty string.
        File store = RuntimeEnvironment.getApplication().getDatabasePath("bugly_db_");
        if (!store.exists()) {
            return "";
        }
        StringBuilder records = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT _dt FROM t_cr", null)) {
            while (rows.moveToNext()) {
                // ISO-8859-1 maps each byte to one char, so text inside the binary blobs can be
                // searched with contains.
                records.append(new String(rows.getBlob(0), StandardCharsets.ISO_8859_1));
            }
        } catch (SQLiteException notYetMade) {
            // Bugly makes its tables a moment after the store.
        }
        return records.toString();
    }

    @Test
    public void customerServiceOpensTheChatForTheUser() throws Exception {
        AppHost.start();
        AppActivity.ZCSobot_init();
        // Initialisation logs the app key it was given.
        AppHost.await("ZCSobot", "initSobotSDK appkey=YOUR_SOBOT_APP_KEY");
        // userId becomes partnerid, nickname becomes user_nick and tel becomes user_tels. With no
        // groupId, the group configured at init is used.
        AppActivity.showKeFu("{\"userId\":\"u1\",\"nickname\":\"小明\",\"tel\":\"123\"}");
        String open = AppHost.await("ZCSobot", "openZCChat ");
        assertTrue(open, open.contains("partnerid=u1 groupid=YOUR_SOBOT_GROUP_ID user_nick=小明"));
        assertTrue(open, open.contains("user_tels=123"));
        // A groupId in the JSON overrides that group.
        AppActivity.showKeFu("{\"userId\":\"u2\",\"groupId\":\"g5\"}");
        assertTrue(AppHost.await("ZCSobot", "openZCChat app_key=YOUR_SOBOT_APP_KEY partnerid=u2").contains("groupid=g5"));
        int opened = AppHost.logs("ZCSobot").size();
        // Without a userId no chat is opened, so the count of ZCSobot log lines stays the same.
        AppActivity.showKeFu("{\"nickname\":\"nobody\"}");
        assertEquals(opened, AppHost.logs("ZCSobot").size());
    }
}
