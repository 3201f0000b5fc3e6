/*
 * Hosts the Cocos game in an Android activity and gives the script side static methods for WeChat
 * login and sharing, speech recognition, analytics, customer-service chat, uploads, permissions,
 * device info and a native Go engine. onCreate stores this instance in sAppActivity,
 * sCocosActivity and _context, and nearly every static method dereferences these, so none of them
 * may run before it. Work moves to the UI thread through runOnUiThread or to the game thread
 * through CocosHelper.runOnGameThread, and answers return to script as JsbBridgeWrapper events or
 * evalString calls. Engine requests are queued as Messages with codes 1 to 5 on mThreadHandler,
 * whose background thread calls the native methods one at a time and posts results back. SDK setup
 * waits in initSdks until storage permission is settled, and speech input runs initiflytek, then
 * startiflytek, then endiflytek.
 */
package com.cocos.game;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cocos.game.htaudio.HTAudioConst;
import com.cocos.game.htaudio.HTAudioPlayHelper;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.CocosOrientationHelper;
import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.service.SDKWrapper;
import com.garvabex.xhtxy.R;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataDynamicSuperProperties;
import com.sensorsdata.analytics.android.sdk.util.SensorsDataUtils;
import com.sobot.chat.SobotApi;
import com.sobot.chat.ZCSobotApi;
import com.sobot.chat.api.enumtype.SobotChatAvatarDisplayMode;
import com.sobot.chat.api.enumtype.SobotChatTitleDisplayMode;
import com.sobot.chat.api.model.Information;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CocosActivity so the engine keeps its surface and lifecycle handling; each lifecycle
 * override below also forwards to SDKWrapper and, when one exists, to mUnityView.
 */
public class AppActivity extends CocosActivity {
    /**
     * Request code for the READ_SMS and RECEIVE_SMS prompt made in initSmsObserver;
     * onRequestPermissionsResult starts the observer for this code only when both results are
     * granted.
     */
    private static final int REQUEST_READ_SMS = 1027;
    /**
     * sAppActivity, sCocosActivity and _context all point at the same instance, assigned together
     * in onCreate; before that they are null and any static bridge call that uses them throws
     * NullPointerException.
     */
    private static AppActivity sAppActivity = null;

    private static CocosActivity sCocosActivity = null;

    private static CocosActivity _context;

    /// 微信相关
    public static IWXAPI wx_api;
    /**
     * weixin_Init builds wx_api from this id and registers it. wx_api stays null until initSdks
     * runs, so the WeChat methods below fail if the script calls them before storage permission
     * has been settled.
     */
    public static String wx_appid = "YOUR_WX_APP_ID";
    /**
     * onCreate resets both channel values and then overrides them with the "market" and
     * "channel_ads" entries from the deviceHtData preferences, so a value stored on an earlier
     * launch wins over the built-in one.
     */
    public static String app_channel = "OTHER";
    public static String app_channel_ads = "0";

    /**
     * cocosChangeOrientation compares against this value before changing the window orientation
     * and rewrites an incoming "2" to "0" before storing it.
     */
    private static String sOrientationType = "1";//设屏类型：1，竖屏；其他，横屏

    /**
     * Only one observer is registered at a time: initSmsObserver unregisters the current one
     * before it registers a new one.
     */
    private static SmsObserver mObserver;


    /**
     * Recreated by initWeiQiKatago; all native engine calls in this file run on this thread
     * through mThreadHandler.
     */
    private static HandlerThread mHandlerThread = null;
    private static String[] PERMISSIONS_STORAGE = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Request code startiflytek uses for RECORD_AUDIO; onRequestPermissionsResult counts denials
     * under this code.
     */
    private static int RecordPermissionCode = 101;
    /**
     * Counts recognizer errors with code 20001 for the whole process. This file only increments
     * it, so once it reaches 3 every later 20001 error reports result 103 rather than showing the
     * tip.
     */
    private static int RecordTryTimes = 0;

    /**
     * Request code for the APK install screen launched by updateVersion; onActivityResult reports
     * the result code for it to script as onAndroidForceUpdateState.
     */
    private static int forceUpdateCode = 2222;


    /**
     * Recognised text for the current speech session. onResult appends to it, and within this file
     * only initiflytek clears it, so text stays from earlier sessions unless initiflytek runs
     * again between them.
     */
    public static String iflyResult = "";
    /**
     * onResult parses and reports results only while this equals "json", which matches the
     * RESULT_TYPE set in startiflytek.
     */
    private static String resultType = "json";

    public static String SA_SERVER_URL_TEST = "http://sensors.example/sa?project=mathtest";
    public static String SA_SERVER_URL_PRODUCE = "http://sensors.example/sa?project=mathpro";
    public static final int SERVER_DEBUG = 0;
    /**
     * initSensors picks SA_SERVER_URL_TEST and turns on SDK logging only when this is 0; onCreate
     * sets it to 1, so the production URL is used.
     */
    public static int SERVER_TYPE = 1; //0:测试环境 其他:正式环境

    /**
     * Set in onCreate and read by getDeviceInfo for total memory.
     */
    private static ActivityManager _activityManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Returns null until onCreate has run.
     */
    public static AppActivity getAppActivity()
    {
        return sAppActivity;
    }

    static
    {
        // Loads the native library when the class is initialised, so the native engine methods
        // below can be linked; if loading fails, UnsatisfiedLinkError is thrown and the class
        // cannot be used.
        System.loadLibrary("katago");
    }

    /**
     * Per-instance count of RECORD_AUDIO denials; from the third denial on, each further denial
     * sends result 101 to script.
     */
    private int RequestRecordPermissionTimes = 0;

    /**
     * Passed to SmsObserver by initSmsObserver. It uses the no-argument Handler constructor, so it
     * is bound to the Looper of the thread that first initialises the AppActivity class.
     */
    public static Handler smsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is handled. obj is cast straight to String and reaches script as
            // "result,<data>" under nativeIflytekEvent, the same event name the speech listener
            // uses.
            if(msg.what == 1) {
                String data = (String)msg.obj;
                Log.d("AppActivity", data);

                sCocosActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "result" + "," + data);
                    }
                });
            }
        }
    };

    private boolean isweakLock = true;

    private String KatoTag = "Katago";

    /**
     * Builds a request transaction id from the current time in milliseconds: null gives just the
     * digits, and "img" gives "img" followed by the digits.
     */
    private static String BuildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Set by startiflytek; names the saved recording "<userId>_ise.wav" in the files directory and
     * its upload key in onResult.
     */
    public static  String _userId = "";

	/**
	 * Created by showSplash and only hidden, not removed, by hideSplash.
	 */
	private static ImageView sSplashBgImageView = null;

    /**
     * Uses the sobot_appkey string resource and dereferences sAppActivity, so it is called from
     * initSdks after onCreate.
     */
    public static void ZCSobot_init(){
        ZCSobotApi.initSobotSDK(sAppActivity, sAppActivity.getString(R.string.sobot_appkey), "");
    }
    /**
     * 延迟500ms后在游戏线程中回调微信登录结果
     */
    public static void callJsFunction(String value) {
        System.out.println("Enter the callJsFunction" + value);
        // JSONObject.quote wraps the value in an escaped string literal, so a value such as a"b
        // becomes "a\"b" and cannot end the cc.TSSDKTool.wxLoginResult(...) expression early.
        final String exp = "cc.TSSDKTool.wxLoginResult(" + JSONObject.quote(value) + ")";
        // The task moves to the game thread only after the 500 ms delay, because evalString must
        // run there; each call creates its own Timer to do this.
        TimerTask task = new TimerTask() {
            public void run() {
                CocosHelper.runOnGameThread(new Runnable() {
                    public void run() {
                        System.out.println("chenggong  ==  " + exp);
                        CocosJavascriptJavaBridge.evalString(exp);
                    }
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 500);
    }

    public static void cocosChangeStatusBarVisiable(boolean visiable)
    {
        // Both branches post to the UI thread, which owns the window: true clears FLAG_FULLSCREEN
        // to show the status bar, and false sets it.
        if (visiable) {
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sAppActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });
        } else {
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sAppActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });
        }

    }

    public static void cocosChangeOrientation(String toType)
    {
        // Outcome by input: "1" requests SCREEN_ORIENTATION_SENSOR_PORTRAIT, while "0", "2" or any
        // other value ends in SCREEN_ORIENTATION_SENSOR_LANDSCAPE. The new value is stored before
        // the request is posted to the UI thread.
        if (toType == "2") {
            toType = "0";
        }
        if (sOrientationType == toType) {
            return;
        }
        sOrientationType = toType;

        if ((toType.equals("1"))) {
            //随动竖屏
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sAppActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            });

        } else if (toType.equals("2")) {

            //随动横屏
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sAppActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            });

        } else {
            //随动横屏
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sAppActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            });
        }
    }

    public static void wxLogin() {
        Log.e("tt", "AppActivity weixin_login");
        // Sends a SendAuth request with scope snsapi_userinfo and a fixed state string; nothing is
        // returned here, and wx_api must already be set by weixin_Init.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo";
        System.out.println("req is " + req);
        wx_api.sendReq(req);
    }

    public static void jumpToWeiXin(String tempString)
    {
        // Opens tempString as a URI with ACTION_VIEW only when WeChat is installed; otherwise it
        // shows a toast asking the user to install it.
        if (wx_api.isWXAppInstalled()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(tempString));
            sAppActivity.startActivity(intent);
        } else {
            AppActivity.showToast("请先安装微信");
        }
    }

    /**
     * 唤起微信小程序
     *
     * @param gameUserName //拉起的小程序的username
     * @param gameExtMsg   //拉起小程序页面的可带参路径，不填默认拉起小程序首页
     *                     .
     */
    public static void goToMiniProgram(final String gameUserName, final String gameExtMsg) {
        // Launches the release build of the mini program; req.path may be empty to open its home
        // page. If WeChat is missing, the script function checkWXNoExist() is evaluated on the
        // game thread instead.
        if (wx_api.isWXAppInstalled()) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = gameUserName; // 填小程序原始id
            req.path = gameExtMsg;////拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发 版，体验
            // 版和正式版
            wx_api.sendReq(req);
        } else {
            // Script evaluation has to happen on the game thread, so the fallback call is posted
            // there rather than run on the caller's thread.
            CocosHelper.runOnGameThread(new Runnable() {

                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString("checkWXNoExist()");
                }
            });
        }

    }

    /**
     * 分享到微信，type为1时分享本地图片，否则分享网页；scene为0时发给好友，否则发到朋友圈
     */
    public static void wxshare(int scene, int type, final String pathOrUrl, String title, String description) {
        // Both share kinds stop here with a tip dialog when WeChat is not installed, so nothing is
        // sent and no event reaches script.
        if (!wx_api.isWXAppInstalled()) {
            showTips("您还没有安装微信！");
            return;
        }
        // Image share: the file is read and the request is sent on the game thread. If the file is
        // missing or empty, readFileToByteArray returns null and nothing is sent, with no report
        // to script.
        if (type == 1) {
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    byte[] imageData = readFileToByteArray(pathOrUrl);
                    if (imageData != null) {
                        WXImageObject imageObject = new WXImageObject(imageData);
                        WXMediaMessage imageMessage = new WXMediaMessage();
                        imageMessage.mediaObject = imageObject;
                        SendMessageToWX.Req imageReq = new SendMessageToWX.Req();
                        imageReq.transaction = BuildTransaction("img");
                        imageReq.message = imageMessage;
                        // Scene 0 sends to a chat session; any other value, such as 1, posts to
                        // the timeline. The web-page branch maps scene the same way.
                        imageReq.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                        wx_api.sendReq(imageReq);
                    }
                }
            });
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = pathOrUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            // A null or empty title or description falls back to the built-in invitation text, so
            // callers may pass "" to use the defaults.
            msg.title = title == null || "".equals(title) ? "快来和我对弈吧" : title;
            msg.description = description == null || "".equals(description)
                    ? "打开链接，点击页面中的'复制房间号'，前往'核桃围棋'App并在主页点击pvp按钮，粘贴房间号，加入房间，和好友一起对弈！"
                    : description;
            // The thumbnail is always the app icon drawable, decoded through _context.
            msg.setThumbImage(BitmapFactory.decodeResource(_context.getResources(), R.drawable.icon));
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The web-page request uses the bare millisecond timestamp as its transaction, while
            // the image branch prefixes "img" through BuildTransaction.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            wx_api.sendReq(req);
        }
    }

    /**
     * Returns the whole file as bytes, or null in three cases: the file does not exist, its
     * channel size is 0, or an IOException occurs while reading or closing. The buffer is sized
     * from available() and filled with a single read.
     */
    private static byte[] readFileToByteArray(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Log.e("AppActivity", "File doesn't exist!");
            return null;
        }
        FileInputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(file);
            if (in.getChannel().size() == 0) {
                Log.d("AppActivity", "The FileInputStream has no content!");
            } else {
                data = new byte[in.available()];
                in.read(data);
            }
        } catch (IOException e) {
            // Any read failure discards partial data, so callers see either the bytes or null,
            // never a partial array.
            data = null;
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    data = null;
                }
            }
        }
        return data;
    }

    public static void getPermissions()
    {
        AppActivity.verifyAllPermissions();
    }

    /**
     * The UnityCustomView is created on first use and reused afterwards; it is started inside the
     * frame layout found by contentViewId, with msg passed through.
     */
    public static void hetaolive_startLive(String msg)
    {

        sCocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("AppActivity", "hetaolive_startLive");
                // Creating and attaching the view must happen on the UI thread, which is why the
                // whole body runs inside runOnUiThread.
                if (getAppActivity().mUnityView == null) {
                    getAppActivity().mUnityView = new UnityCustomView();
                }
                FrameLayout frameLayout = sAppActivity.findViewById(sAppActivity.contentViewId);
                getAppActivity().mUnityView.startUnity(frameLayout,sAppActivity,msg);
            }
        });
    }

    /**
     * The first call creates the server and starts it with the fixed arguments 5331 and 50. If the
     * start fails, the field is reset to null so the next call tries again. Later calls, once a
     * server exists, only announce its current URL through noticeCocosHttpTarget.
     */
    public static void hetaolive_getHttpServer(int port)
    {
        if (getAppActivity().sHttpServer == null) {
            getAppActivity().sHttpServer = new PelvibexHttpServer();
            boolean ret = getAppActivity().sHttpServer.startHttpServerWithPort(5331, 50);
            if (!ret) {
                getAppActivity().sHttpServer = null;
            }

        } else {
            String serverAddress = getAppActivity().sHttpServer.getCurServerUrl();
            getAppActivity().sHttpServer.noticeCocosHttpTarget(serverAddress);
        }
    }

    public static void sendUnityCloseMessage()
    {
        // Does nothing when no UnityCustomView has been created; otherwise setOldActivityBack runs
        // on the UI thread.
        if (sAppActivity.mUnityView != null) {
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sAppActivity.mUnityView.setOldActivityBack();
                }
            });
        }
    }

    public static void callJsbackFromWX()
    {
        // Relaunches this activity by explicit component with ACTION_MAIN and
        // FLAG_ACTIVITY_NEW_TASK, which brings the app's task back to the front.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(AppActivity._context.getPackageName(), AppActivity.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActivity._context.startActivity(intent);
    }

    public static void cocosUploadFileToOss(final String filePath, final String callBackTag, final String uploadToFileName)
    {
        // filePath is appended to the files directory with no separator, so it must start with
        // "/". Example: filePath "/a.png" and callBackTag "x" read "<files>/a.png" and upload it
        // under "hetaocombine/x/a.png".
        String localFilePath = AppActivity._context.getFilesDir().getPath() +  filePath;
        if (FileUtil.isFileExists(localFilePath)) {
            // A missing local file is skipped silently, and no event reaches script in that case.
            UploadHelper.uploadFileToOSS(  "hetaocombine/" + callBackTag + filePath, localFilePath, uploadToFileName);
        }
    }

    public static String getSdcardPath()
    {
        // Returns the public Downloads directory path, whether or not it exists or is writable.
        File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return sd.getAbsolutePath();
    }

    public static void getIsCaptured(int type) {
        sCocosActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * Reads /proc/cpuinfo line by line and returns the value of the first "Hardware" line, or ""
     * when no such line exists or reading fails.
     */
    public static String getCpuName() {
        String str = "";
        String hardware = "";
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader localBufferedReader = new BufferedReader(fr);
            while ((str = localBufferedReader.readLine()) != null) {
                if (TextUtils.isEmpty(str)) {
                    continue;
                }
                // Splits on the first colon followed by whitespace into at most two parts; for
                // example "Hardware\t: XYZ" gives key "Hardware" after trim and value "XYZ".
                String[] array = str.split(":\\s+", 2);
                String key = array[0].trim();
                if (TextUtils.equals(key, "Hardware")) {
                    hardware = array[1];
                    break;
                }
            }
            localBufferedReader.close();
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return hardware;
    }

    public static void updateVersion(final String filePath) {
        Log.d("AppActivity", "======================================updateVersion: " + filePath);

        // The install intent is built and started on the UI thread.
        sCocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);

                Intent intent = new Intent(Intent.ACTION_VIEW);

                Log.e("ShareUtils", "shareFile: " + file.getPath());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = FileProvider.getUriForFile(AppActivity._context,
                            "com.garvabex.xhtxy.file_provider", file);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setDataAndType(
                            Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Started for a result with forceUpdateCode, so onActivityResult can report the
                // installer's result code to script.
                AppActivity._context.startActivityForResult(intent, forceUpdateCode);
            }
        });
    }


    public static void exitApp()
    {
        // Ends the process at once with status 0; activity lifecycle callbacks such as onDestroy
        // do not run.
        System.exit(0);
    }

    public static void  showTips(final String tips)
    {
        sCocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog has a title and message but no buttons, so the user dismisses it with
                // back or by touching outside, which dialogs allow by default.
                AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
                AlertDialog alertDialog = dialog.setTitle("提示")
                        .setMessage(tips).create();
                alertDialog.show();
            }
        });

    }

    public static void showToast(final String message)
    {
        sCocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because Toast must be shown from a thread with a Looper.
                Toast.makeText(sAppActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*
        js启动指令
     */

    public static void js_initkatago(int boardsize, int level, int gofirst, int multiStoneSuicideLegal) {
        // Returns at once: the four values travel in a Bundle as message 1, and the handler thread
        // calls the native initKatago with them. Because that handler processes messages in order,
        // the startup message 5 queued in onCreate always runs before this one.
        Log.d("KATAGO", "initkatago");

        try {
            Message message = new Message();
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putInt("boardsize", boardsize);
            bundle.putInt("level", level);
            bundle.putInt("gofirst", gofirst);
            bundle.putInt("multiStoneSuicideLegal", multiStoneSuicideLegal);
            
            message.setData(bundle);
            // mThreadHandler is created in onCreate; the try block logs any failure here instead
            // of throwing back into the script bridge.
            mThreadHandler.sendMessage(message);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static int js_getNumCaptures(int isSelfBlack) {
        return 1;
    }

    /**
     * Asynchronous: message 3 makes the handler thread call getBestMove, and the answer arrives
     * later as an onGetBastMoveCall event whose payload is the move number as text.
     */
    public static void js_getBastMove(int isBlackMove)
    {
        Log.d("KATAGO", "===== js_getBastMove");
        Message message = new Message();
        message.what = 3;
        Bundle bundle = new Bundle();
        bundle.putInt("color", isBlackMove);
        message.setData(bundle);
        mThreadHandler.sendMessage(message);
    }

    public static int js_getBoard(int x, int y)
    {
        return 0;
    }

    public static int js_getBestMoveByIndex(int index)
    {
        return 1;
    }

    public static int js_isLastMove(int x, int y)
    {
        return 0;
    }

    /**
     * multiStoneSuicideLegal and ko are stored under the Bundle keys "preset" and "token"; the
     * handler reads them back under those keys and echoes them in the onMakemoveCall reply.
     */
    public static void js_moveToByColor(int isblack, int x, int y,int multiStoneSuicideLegal, int ko){
        Message message = new Message();
        message.what = 4;
        
        Bundle bundle = new Bundle();
        bundle.putInt("color", isblack);
        bundle.putInt("x", x);
        bundle.putInt("y", y);
        bundle.putInt("preset", multiStoneSuicideLegal);
        bundle.putInt("token", ko);
        
        message.setData(bundle);
        mThreadHandler.sendMessage(message);
    }

    /**
     * Message 2 carries no data; the handler thread calls the native endAndScoreGameNow, and
     * nothing is reported back to script.
     */
    public static void js_endAndScoreGameNow()
    {
        Log.d("KATAGO", "endAndScoreGameNow");
        Message message = new Message();
        message.what = 2;
        mThreadHandler.sendMessage(message);
    }

    //--------------HandlerThread handle

    private static Handler mThreadHandler = null;

    /**
     * Builds the handler that runs every engine command in order on mHandlerThread, so native
     * engine calls never overlap.
     */
    private void initHandler(){
        // The thread must be started first, because HandlerThread.getLooper returns null for a
        // thread that has not started.
        mHandlerThread.start();
        mThreadHandler = new Handler(mHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        int boardsize = msg.getData().getInt("boardsize");
                        int level = msg.getData().getInt("level");
                        int gofirst = msg.getData().getInt("gofirst");
                        int multiStoneSuicideLegal = msg.getData().getInt("multiStoneSuicideLegal");

                        initKatago(boardsize, level, gofirst, multiStoneSuicideLegal);
                        break;
                    case 2: //结束游戏
                        endAndScoreGameNow();
                        break;
                    case 3: // 自动落子
                        int color = msg.getData().getInt("color");
                        // The native search blocks this background thread, not the UI or game
                        // thread; only the result is posted to the UI thread for dispatch.
                        int moveAutoPosition = getBestMove(color);
                        Log.d("KATAGO", "getBestMove :" + moveAutoPosition);

                        sCocosActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JsbBridgeWrapper.getInstance().dispatchEventToScript("onGetBastMoveCall", moveAutoPosition + "");
                            }
                        });

                        break;
                    case 4: // move落子
                        int colorBlack = msg.getData().getInt("color");
                        int x = msg.getData().getInt("x");
                        int y = msg.getData().getInt("y");
                        int preset = msg.getData().getInt("preset");
                        int token = msg.getData().getInt("token");

                        // The native result is inverted before it is reported: a legal move (true)
                        // gives 1 ^ 1 = 0 and a rejected one gives 1. For example, black at (3,4)
                        // accepted with preset 0 and token 0 sends "0,1,3,4,0,0".
                        boolean makemove = moveToByColor(colorBlack, x, y, preset, token);
                        int res = makemove ? 1:0;
                        Log.d("KATAGO", "落子" + (res ^ 1) + " : " + x + " , " + y);
                        final int finalRes = res ^ 1;

                        sCocosActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            JsbBridgeWrapper.getInstance().dispatchEventToScript("onMakemoveCall",
                                    finalRes + "," + colorBlack + "," + x + "," + y + "," + preset + "," + token );
                            }
                        });

                        break;
                    case 5: // 拷贝模型文件并启动引擎
                        // Copies model.txt from the APK assets into the cache directory; if a copy
                        // longer than 10 bytes is already there, it is kept.
                        copyAssetAndWrite("model.txt");
                        String modelPath = new File(sAppActivity.getCacheDir(), "model.txt").getAbsolutePath();
                        boolean modelExists = FileUtil.isFileExists(modelPath);
                        Log.d("KATAGO", "initkatago0" + (modelExists ? modelPath : "文件不存在" + modelPath));
                        // startKatago runs whether or not the copy succeeded; only the log line
                        // above shows whether the model file exists.
                        startKatago(modelPath);
                        break;
                }
            }
        };
    }

    /**
     * Implemented in the library loaded by the static block. The ones this file calls are called
     * only from mThreadHandler's thread, on the instance whose initHandler created the handler.
     */
    public native void startKatago(String katagoConfig);

    public native void initKatago(int board, int level, int gofirst, int gocolor);

    public native void endAndScoreGameNow ();

    public native boolean moveToByColor (int isBlack, int x, int y,int multiStoneSuicideLegal, int ko);

    public native int getBestMove (int isBlack);

    public native int getBestMoveByIndex (int isBlack);

    public native int getBoard (int x, int y);

    public native int getNumCaptures (int isSelfBlack);

    public native int isLastMove (int x, int y);

    private void initWeiQiKatago() {
        // quitSafely lets messages already due on the old thread finish before it stops; the new
        // thread and handler then replace both static fields.
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
        // Even if the thread is created here, initHandler starts it; message 5 is sent only after
        // that, so the handler exists when sendMessage is called.
        mHandlerThread = new HandlerThread("check-message-coming");
        initHandler();

        //启动
        Message msg = new Message();
        msg.what = 5;
        // Message 5 copies the model and starts the engine; it is queued first, ahead of any
        // command from script.
        mThreadHandler.sendMessage(msg);
    }

    /**
     * 创建sensors 句柄
     */

    public static void createSensorHandleCocos()
    {

        // Does nothing before onCreate; otherwise initSensors runs on the UI thread.
        if (sAppActivity != null) {
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sAppActivity.initSensors();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isChanged = false;
        // Collection of the Android id and OAID starts disabled; initSdks turns both on only after
        // the storage permission step.
        SensorsDataUtils.enableAndroidId(false);
        SensorsDataUtils.enableOAID(false);

        // The defaults are set before the preferences are read, so any stored "market" or
        // "channel_ads" value replaces them.
        SERVER_TYPE = 1;
        app_channel = "YINGYONG";
        app_channel_ads = "0";

        // The static references must be set before showSplash and initWeiQiKatago, which use
        // sCocosActivity and sAppActivity.
        SDKWrapper.shared().init(this);
        sAppActivity = this;
        sCocosActivity = this;

        _context = this;
        _activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        /*
        **************
        read sp
        ************
         */
        SharedPreferences sp = getSharedPreferences("deviceHtData", MODE_PRIVATE);
        // Reads the stored OAID, then for each channel key either loads the stored value or seeds
        // the current one. The editor commits only when something was written, so later launches
        // write nothing.
        if (sp != null){
            mStrOaid = sp.getString("oaid", "");
            SharedPreferences.Editor editor = sp.edit();
            if (sp.contains("channel_ads")){
                app_channel_ads = sp.getString("channel_ads", app_channel_ads);
            } else {
                editor.putString("channel_ads", app_channel_ads);
                isChanged = true;
            }

            if (sp.contains("market")){
                app_channel = sp.getString("market", app_channel);
            } else {
                editor.putString("market", app_channel);
                isChanged = true;
            }

            if (isChanged){
                editor.commit();
            }
        }

        Log.d("SP", sp.getString("account", "empty"));

        // Starts in sensor portrait and keeps the screen on for as long as this window is shown.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The splash covers the game until script calls hideSplash.
        showSplash();

        initWeiQiKatago();

        InstallReceiver.setAppActivity(this);
        RongCloudIMHelper.getInstance().init(this);
        HeaderSetting.setActivity(this, this, this);
        // On Android M and later, initSdks runs now only if storage write permission is already
        // granted; otherwise it waits for a REQUEST_EXTERNAL_STORAGE permission result.
        checkPermissionWhenShow();
        // Retries uploading any files left in files/capture from earlier runs.
        checkImageAllUpload();

        // Each playback callback is moved to the game thread and passed to the script function
        // htAudioPlayerCallbacks with its wavId.
        HTAudioPlayHelper.getInstace().initHelper(this, new HTAudioConst.HTAudioCallback() {
            @Override
            public void onCallBack(final String wavId) {
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JSInterfaceUtil.executeJSScript(AppActivity.this, "htAudioPlayerCallbacks", wavId);

                    }
                });
            }
        });
    }

    /**
     * Hides the splash view on the UI thread; a call made before showSplash does nothing.
     */
    public static void hideSplash() {
        sCocosActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (sSplashBgImageView != null) {
                    Log.d("AppActivity", "hideSplash ");
                    sSplashBgImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Scans every installed package for the WeChat package name; it does not use wx_api, so it
     * works before weixin_Init.
     */
    public static boolean isWeixinAvilible() {
        PackageManager pm = getAppActivity().getPackageManager();
        List<PackageInfo> packInfo= pm.getInstalledPackages(0);
        if(packInfo != null) {
            for(int index = 0; index < packInfo.size(); index++) {
                if(packInfo.get(index).packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    //初始化语音识别
    public static void initiflytek(){
        // Clears the text of the previous session and creates mIat; it must run before
        // startiflytek or endiflytek, which dereference mIat.
        iflyResult = "";
        SpeechUtility.createUtility(_context, "appid=" + "YOUR_IFLYTEK_APP_ID");
        mIat = SpeechRecognizer.createRecognizer(_context, mInitListener);
    }

    public static void startiflytek(String userId){
        _userId = userId;


        // Without microphone permission it only asks for it and returns; a grant is just logged in
        // onRequestPermissionsResult, so script must call startiflytek again to record.
        if(ContextCompat.checkSelfPermission(_context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            Log.d("Permission", "startiflytek");
            ActivityCompat.requestPermissions(_context, new String[]{Manifest.permission.RECORD_AUDIO}, RecordPermissionCode);
        } else {

            // The recognizer is configured and started on the UI thread with the cloud engine,
            // 5000 ms front and end silence timeouts, and no punctuation in results.
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mIat.setParameter(SpeechConstant.DOMAIN, "iat");
                    mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
                    //设置引擎类型
                    mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
                    //设置语音前端点: 静音超时时间，即用户多长时间不说话则当做超时处理
                    mIat.setParameter(SpeechConstant.VAD_BOS, "5000");
                    //设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
                    mIat.setParameter(SpeechConstant.VAD_EOS, "5000");
                    //设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
                    mIat.setParameter(SpeechConstant.ASR_PTT, "0");

                    //设置音频保存路径
                    mIat.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
                    // The recording is saved as files/<userId>_ise.wav; onResult uploads from the
                    // same path, so the two must stay in step.
                    mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, _context.getFilesDir().getPath() + "/" + _userId + "_ise.wav");
                    mIat.setParameter(SpeechConstant.PARAMS, "asr_audio_path=" + _context.getFilesDir().getPath() + "/" + _userId + "_ise.wav");

                    mIat.startListening(mRecognizerListener);
                }
            });
        }
    }

    public static void endiflytek(){
        // While listening, stopListening ends input and the remaining results arrive through
        // mRecognizerListener; otherwise an "end," event is sent at once so script still gets an
        // end.
        if(mIat.isListening()){
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("AppActivity", _context.getFilesDir().getPath() + "/" + "ise.wav");
                    mIat.stopListening();
                }
            });
        } else {
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "end" + "," );
                }
            });
        }
    }

    /**
     * Opens url with ACTION_VIEW from the activity context.
     */
    public static void jump2web(String url){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        _context.startActivity(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the base class and NativeUtils first; after that, only the
        // forced-update code and the three HeaderSetting codes get extra handling.
        Log.d("AppActivity111", requestCode + " n ===== n " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        NativeUtils.getInstance().onActivityResult(requestCode, resultCode, data);
        // The installer's resultCode is sent to script as text, for example "0" after the user
        // backs out.
        if (requestCode == forceUpdateCode) {
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("onAndroidForceUpdateState", "" + resultCode);
                }
            });
        } else if (requestCode == 30100 || requestCode == 30101 || requestCode == 30102) {
            // Request codes 30100, 30101 and 30102 go to HeaderSetting.onActivityResult.
            HeaderSetting.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("AppActivity", requestCode + " !!!!!!!");
        // The checks below are separate if statements, not else-if, so each request code is
        // matched on its own, and NativeUtils gets every result at the end.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 32111)
        {
            Log.d("HeaderSetting", grantResults.toString());
        }

        // The SMS observer starts only when both requested permissions, READ_SMS and RECEIVE_SMS,
        // come back granted.
        if(requestCode == REQUEST_READ_SMS && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED){
            initSmsObserver();
        }

        // A REQUEST_EXTERNAL_STORAGE result runs initSdks whatever the user chose, so SDK setup
        // still happens after a denial, and again on each later result with this code.
        if(requestCode == REQUEST_EXTERNAL_STORAGE)
        {
            initSdks();
        }

        // A grant is only logged and recording does not start; each denial raises the counter, and
        // from the third denial on, script receives "result,101".
        if(requestCode == RecordPermissionCode && grantResults != null){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Log.d("AcppActivity", "同意了录音权限");
            } else {
                RequestRecordPermissionTimes++;
                Log.d("AcppActivity", "拒绝了录音权限" + RequestRecordPermissionTimes + "次");

                if(RequestRecordPermissionTimes >= 3){
                    sCocosActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "result" + "," + 101);
                        }
                    });
                }
            }
        }

        NativeUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Runs initSdks at once before Android M, or on M and later when storage write is already
     * granted; when it is not granted, nothing is requested here.
     */
    private void checkPermissionWhenShow()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                } else {
                    initSdks();
                }
            }
        } else {
            initSdks();
        }

    }

    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     */
    public static void verifyStoragePermissions() {
        // Asks only for the storage permissions still missing, using REQUEST_EXTERNAL_STORAGE so
        // the result runs initSdks. If both are granted already, no request is made and no
        // callback follows.
        try {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            List<String> mPermissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(sAppActivity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }
            if (mPermissionList.size() > 0)//有权限没有通过，需要申请
            {
                String[] deniedPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);
                ActivityCompat.requestPermissions(sAppActivity, deniedPermissions, REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when model.txt in the cache directory ends up longer than 10 bytes or is copied
     * over whole, and false when the file cannot be created, an IOException occurs, or the rename
     * fails.
     */
    private boolean copyAssetAndWrite(String fileName) {
        try {
            File cacheDir = getCacheDir();
            Log.d("AppActivity",cacheDir.toString());
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File outFile = new File(cacheDir, fileName);
            // A missing file is first created empty; an existing file of 10 bytes or less, such as
            // the empty file left by a failed run, is copied over again.
            boolean isFileExist = outFile.exists();
            if(!isFileExist)
            {
                if(!outFile.createNewFile())
                {
                    return false;
                }
            }
            else
            {
                long length = outFile.length();
                // Example: an existing 5-byte file is recopied from assets, while a file of
                // several megabytes returns true at once without being read.
                if(length > 10)
                {
                    Log.d("KATAGO", "2222");
                    return true;
                }
            }
            // Copies in 1024-byte chunks until read returns -1.
            InputStream is = getAssets().open(fileName);
            // Written beside the model and renamed once whole, so a failed copy leaves no model.
            File partFile = new File(cacheDir, fileName + ".part");
            FileOutputStream fos = new FileOutputStream(partFile);
            byte[] buffer = new byte[1024];
            int byteCount =0;
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer,0,byteCount);
            }
            fos.flush();
            is.close();
            fos.close();
            // The result of renameTo is the result of the whole copy, so a failed rename reports
            // false even though the .part file was written.
            return partFile.renameTo(outFile);
        } catch (IOException e) {
            Log.d("KATAGO", e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static void initSmsObserver() {

        if (ContextCompat.checkSelfPermission(sAppActivity,
                Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(sAppActivity,
                        Manifest.permission.RECEIVE_SMS)
                        == PackageManager.PERMISSION_GRANTED
        ) {
            // Replacing the observer first unregisters the old one, so repeated calls never leave
            // two observers registered.
            if (mObserver != null) {
                removeSmsObserver();
            }
            mObserver = new SmsObserver(sAppActivity, smsHandler);
            Uri uri = Uri.parse("content://sms");
            sAppActivity.getContentResolver().registerContentObserver(uri, true, mObserver);
        } else {
            Log.d("AppActivity", "动态申请权限 ");
            String[] permissions = new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
            ActivityCompat.requestPermissions(sAppActivity,
                    permissions,
                    REQUEST_READ_SMS);
        }
    }

    public static void removeSmsObserver() {
        // Unregisters the current mObserver; it assumes initSmsObserver has registered one.
        sAppActivity.getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Null until initiflytek creates it.
     */
    private static SpeechRecognizer mIat;
    /**
     * An initialisation failure is only logged with its code; script gets no event for it.
     */
    private static InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {

            if (code != ErrorCode.SUCCESS) {
                Log.d("AppActivity", "初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };

    /**
     * Turns recognizer callbacks into nativeIflytekEvent payloads: "start,", "end,",
     * "volume_changed,777,<volume>", and "result,<code>..." with 200 for success, 102 when the
     * recording file is missing, 103 after repeated 20001 errors, or the SDK error code.
     */
    private static RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk 内部录音机已经准备好了，用户可以开始语音输入
            Log.d("AppActivity", "开始说话");

            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "start" + ",");
                }
            });

        }

        @Override
        public void onError(SpeechError error) {
            Log.e("AppActivity", "onError " + error.getPlainDescription(true));

            // Error 20001 shows a tip on its first two occurrences; from the third on, script
            // receives "result,103" instead. Every other error passes its own code to script.
            if(error.getErrorCode() == 20001 ){
                RecordTryTimes++;
                if(RecordTryTimes >= 3){
                    sCocosActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "result" + "," + 103);
                        }
                    });
                } else {
                    showTips("未检测到网络连接！");
                }
            } else {
                // Any other error code goes to script unchanged, for example "result,<code>".
                sCocosActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "result" + "," + error.getErrorCode());
                    }
                });
            }


        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            Log.d("AppActivity", "结束说话");

            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "end" + "," );
                }
            });
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d("AppActivity", results.getResultString());
            // The result string holds a "ws" array of words, each with a "cw" array of candidates;
            // only the first candidate of each word is appended.
            if (resultType.equals("json")) {
                try {
                    JSONObject resultJson = new JSONObject(results.getResultString()); //将返回结果转换为JSON格式
                    JSONArray words = resultJson.getJSONArray("ws");
                    for (int i = 0; i < words.length(); i++) {
                        JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                        for (int j = 0; j < items.length(); j++) {
                            //获取识别内容
                            JSONObject obj = items.getJSONObject(j);
                            Log.d("AppActivity", obj.getString("w"));
                            // Example: ws [{cw:[{w:"你"},{w:"尼"}]},{cw:[{w:"好"}]}] appends "你好". A
                            // parse error is logged, and the isLast handling below still runs.
                            if (j == 0)
                                iflyResult += obj.getString("w");
                        }
                    }
                    Log.d("AppActivity", iflyResult);
                } catch (Exception e) {
                    Log.d("AppActivity", e.toString());
                }

                // The final result uploads the saved recording on the listener's thread and then
                // reports "result,200,<text>,<url>", or "result,102,<text>" when the file is
                // missing.
                if (isLast) {
                    //一句话结束的标志，上传录音文件到oss
                    Log.d("AppActivity", "onResult 结束" + iflyResult);
                    String audioPath = _context.getFilesDir().getPath() + "/" + _userId + "_ise.wav";
                    if(FileUtil.isFileExists(audioPath)) {
                        // The upload happens inside this callback before anything is reported, so
                        // the 200 event arrives only after uploadImage returns.
                        final String uploadUrl = UploadHelper.uploadImage(_context.getApplicationContext(), "hetaogo/" + _userId + "_ise.wav", audioPath);
                        Log.d("AppActivity", "上传成功" + uploadUrl);
                        sCocosActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "result" +","+200 +"," + iflyResult + "," + uploadUrl);
                            }
                        });
                    } else {
                        Log.d("AppActivity", "文件不存在");
                        sCocosActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "result" +","+ 102 +"," + iflyResult);
                            }
                        });
                    }


                }
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            Log.d("AppActivity", "当前正在说话，音量大小 = " + volume + " 返回音频数据 = " + data.length);

            // Each volume change is forwarded with the fixed middle field 777 and the volume
            // level.
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("nativeIflytekEvent", "volume_changed" +",777,"+ volume);
                }
            });
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    private final int SPLASH_DISPLAY_LENGHT = 2000; // 延迟两秒

    /**
     * Starts SensorsData with the URL chosen by SERVER_TYPE, auto-tracking app start, end, click
     * and screen-view events plus crashes.
     */
    private void initSensors() {
        SAConfigOptions saConfigOptions = new SAConfigOptions(SERVER_TYPE == 0 ? SA_SERVER_URL_TEST : SA_SERVER_URL_PRODUCE);
        saConfigOptions.setAutoTrackEventType(SensorsAnalyticsAutoTrackEventType.APP_START |
                SensorsAnalyticsAutoTrackEventType.APP_END |
                SensorsAnalyticsAutoTrackEventType.APP_CLICK |
                SensorsAnalyticsAutoTrackEventType.APP_VIEW_SCREEN);
        // SDK logging is on only in the test setting, SERVER_TYPE 0.
        saConfigOptions.enableLog(SERVER_TYPE == 0);

        saConfigOptions.enableTrackAppCrash();

        SensorsDataAPI.startWithConfigOptions(this, saConfigOptions);
        // The SDK asks for these properties per event, so each event carries the current mStrOaid
        // and mStrIMEI, and an empty value is left out rather than sent as "".
        SensorsDataDynamicSuperProperties superProperties = new SensorsDataDynamicSuperProperties() {
            @Override
            public JSONObject getDynamicSuperProperties() {
                try {
                    JSONObject properties = new JSONObject();
                    if (mStrOaid != null && mStrOaid.length() > 0) {
                        properties.put("oaid", mStrOaid);
                    }
                    if (mStrIMEI != null && mStrIMEI.length() > 0) {
                        properties.put("imei", mStrIMEI);
                    }
                    return properties;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        SensorsDataAPI.sharedInstance().registerDynamicSuperProperties(superProperties);

        // The install event is tracked only before Android M or once storage write permission is
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            trackAppInstall();
        }
    }

    private void trackAppInstall() {
        try {
            // SensorsData 信息
            JSONObject properties = new JSONObject();
            // Reports the install event with an empty property object.
            SensorsDataAPI.sharedInstance().trackAppInstall(properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONObject toJsonObj(Map<String, Object> map, JSONObject json) throws JSONException {
        for (String key : map.keySet()) {
            json.put(key, map.get(key));
        }
        return json;
    }

    /**
     * Sends the same log first to SensorsData and then to BuglyAgent with its errorType.
     */
    public static void uploadErrorLog(String errorType, String errorLog) throws Exception {
        uploadErrorLogToSensors(errorLog);
        BuglyAgent.uploadCocosError(errorType, errorLog);
    }

    /**
     * The log is tracked as event "cocosError" with property errLog.
     */
    private static void uploadErrorLogToSensors(String errorLog) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("errLog", errorLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SensorsDataAPI.sharedInstance().track("cocosError", properties);
        // flush sends queued events now instead of waiting for the SDK's batch.
        SensorsDataAPI.sharedInstance().flush();
    }

    private CocosOrientationHelper mOrientationHelper;

    /**
     * Creates and enables a CocosOrientationHelper; initSdks calls this on each run.
     */
    private void createOrientationHelper() {
        mOrientationHelper = new CocosOrientationHelper(this);
        mOrientationHelper.enable();
    }

    private void initSdks() {
        // Runs once for each REQUEST_EXTERNAL_STORAGE result and at startup when storage
        // permission is already in place; each run repeats every setup step below.
        Log.d("AppActivity", "initSdks");
        BuglyAgent.initSDK(sAppActivity, "YOUR_BUGLY_APP_ID");
        // Turns Android id and OAID collection back on, after onCreate turned it off.
        SensorsDataUtils.enableAndroidId(true);
        SensorsDataUtils.enableOAID(true);

        createOrientationHelper();
        getIMEITrue();
        weixin_Init();
        ZCSobot_init();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            getIMEI();
        }

        // initSensors runs last, after the device ids have been collected, so its super properties
        // can include them.
        initSensors();
    }


    public static String getIMEI() {
        // Reads Settings.Secure.ANDROID_ID on each call and does not store it.
        String deviceId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("AppActivity", "============================deviceId: " + deviceId);
        return deviceId;
    }

	public static void weixin_Init()
    {
        // Creates wx_api with signature checking on and registers the app id; every WeChat method
        // in this class needs this to have run.
        wx_api = WXAPIFactory.createWXAPI(_context, AppActivity.wx_appid, true);
        wx_api.registerApp(AppActivity.wx_appid);
    }

    public static String getAppChannel()
    {
        // Returns the value settled in onCreate from preferences or the default.
        Log.d("AppActivity", "============AppActivity.app_channel: " + app_channel);
        return app_channel;
    }

    public static String getAppChannelAdinfo()
    {
        Log.d("AppActivity", "============AppActivity.app_channel_ads: " + app_channel_ads);
        return app_channel_ads;
    }

    //Sensorsdata
    public static void cocosTrack(String key, String value) throws JSONException{
        // value is a comma list of key=value pairs. Example: "a=1,b=,c,,d=2=3" becomes {a:"1",
        // b:"", c:"", d:"2"}. Empty segments are skipped, text after a second "=" is dropped, and
        // a repeated key keeps its last value. All values are strings.
        Log.d("AppActivity", "key: " + key + " value:" + value);
        JSONObject params = new JSONObject();

        // A null value throws NullPointerException at split, before any event is tracked.
        final String[] contents = value.split(",");
        for (int segment = 0; segment < contents.length; segment++) {
            if (contents[segment].length() <= 0) {
                continue;
            }
            final String[] itemContents = contents[segment].split("=");
            int length = itemContents.length;
            if (length <= 1) {
                params.put(itemContents[0], "");
            } else {
                params.put(itemContents[0], itemContents[1]);
            }
        }

        // Tracks the event under key, even when params is empty.
        SensorsDataAPI.sharedInstance().track(key, params);
    }

    public  static void cocosSmsObserver()
    {
        // initSmsObserver may open a permission prompt, so it is posted to the UI thread.
        sCocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initSmsObserver();
            }
        });

    }
    //Sensors data
    public static void sa_Login(String str)throws JSONException{
        // Ties later SensorsData events to the login id str.
        SensorsDataAPI.sharedInstance().login(str);
    }

    public static void showKeFu(String value) {
        try{
            // value must be JSON with "userId", or the getString call throws and the catch below
            // drops it, so no chat opens and nothing is reported.
            JSONObject param = new JSONObject(value);
            String userId = param.getString("userId");
            String logoUrl = "";

            Information information = new Information();
            information.setApp_key(sAppActivity.getString(R.string.sobot_appkey));
            String groupId = sAppActivity.getString(R.string.sobot_groupId);
            // groupId falls back to the sobot_groupId resource; nickname, username, face, tel and
            // remark are set only when present.
            if (param.has("groupId")) {
                groupId = param.getString("groupId");
            }
            information.setGroupid(groupId);
            information.setPartnerid(userId);

            if (param.has("nickname")) {
                information.setUser_nick(param.getString("nickname"));
            }
            if (param.has("username")) {
                information.setUser_name(param.getString("username"));
            }
            if (param.has("face")) {
                information.setFace(param.getString("face"));
            }
            if (param.has("tel")) {
                information.setUser_tels(param.getString("tel"));
            }
            if (param.has("remark")) {
                information.setRemark( param.getString("remark"));
            }

            final String companyName = "昵称";
            // The chat title shows the fixed company name "昵称", and the avatar uses the default
            // mode with an empty logo URL.
            ZCSobotApi.setChatTitleDisplayMode(sAppActivity, SobotChatTitleDisplayMode.ShowCompanyName, companyName, true);
            SobotApi.setChatAvatarDisplayMode(sAppActivity,SobotChatAvatarDisplayMode.Default, logoUrl, false);
            ZCSobotApi.openZCChat(sAppActivity, information);
        } catch (Exception ex){
        }
    }

    public static void openWxApp()
    {
        // Opens WeChat on the UI thread when it is installed; otherwise it shows a tip dialog.
        if (wx_api.isWXAppInstalled()) {
            sCocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wx_api.openWXApp();
                }
            });
        } else {
            AppActivity.showTips("您还没有安装微信！");
        }
    }
    /**
     * Needs wx_api, so it must be called after weixin_Init.
     */
    public static boolean isWXAppInstalled() {
        return wx_api.isWXAppInstalled();
    }

    public static String getPasteString() {
        // Returns "" unless the primary clip is described as text/plain and its first item has
        // text.
        String resultString = "";
        // Prepares a Looper on the calling thread when it has none, so the method can be called
        // from a thread without one.
        if(Looper.myLooper() == null) {
            Looper.prepare();
        }
        ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read; text from further items is ignored.
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item myItem = clipboard.getPrimaryClip().getItemAt(0);
            if (myItem.getText() != null ) {
                String pasteStr = myItem.getText().toString();
                System.out.println("粘贴板内容" + pasteStr);
                return pasteStr;
            }
        }
        return resultString;
    }

    private StringBuffer buffer = new StringBuffer();

    /**
     * Request code used by verifyStoragePermissions; any result with this code runs initSdks.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Instance fields reached from the static bridge methods through getAppActivity or
     * sAppActivity; both stay null until first used.
     */
    public PelvibexHttpServer sHttpServer = null;
    /**
     * Created lazily by hetaolive_startLive; the lifecycle overrides below forward to it only when
     * it exists.
     */
    protected UnityCustomView mUnityView = null;

    @Override
    protected void onNewIntent(Intent intent) {
        // Forwards the new intent to SDKWrapper after the base class has handled it.
        Log.d("AppActivity", "onNewIntent");
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.shared().onResume();

        // Tells the audio helper the app is in the foreground; onPause sets the opposite.
        HTAudioPlayHelper.getInstace().changeIsBackground(false);

		if (mUnityView != null) {
            mUnityView.onResume();
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.shared().onPause();

        // Marks the app as in the background while paused.
        HTAudioPlayHelper.getInstace().changeIsBackground(true);

		if (mUnityView != null) {
            mUnityView.onPause();
		}
	}

    @Override
    protected void onStart() {
        // SDKWrapper is notified before the base class starts.
        SDKWrapper.shared().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        SDKWrapper.shared().onStop();

		if (mUnityView != null) {
            mUnityView.onStop();
		}
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();

		// The Unity view is destroyed for every instance, before the task-root check.
		if (mUnityView != null) {
            mUnityView.onDestroy();
		}

        // SDKWrapper.onDestroy runs only when this activity is the root of its task.
        if (!isTaskRoot()) {
			return;
		}

        SDKWrapper.shared().onDestroy();
	}


    @Override
    public void onBackPressed() {
        // SDKWrapper sees the back press before the base class handles it.
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new configuration goes to SDKWrapper, the base class and then the Unity view, in
        // that order.
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);

		if (mUnityView != null) {
            mUnityView.onConfigurationChanged(newConfig);
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();

		if (mUnityView != null) {
            mUnityView.onLowMemory();
		}
	}

    @Override
    protected void onRestart() {
        Log.d("AppActivity", "onRestart");
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (mUnityView != null) {
            mUnityView.onWindowFocusChanged(hasFocus);
		}
	}

    private static void showSplash(){
        // Uses sCocosActivity, so it can run only after onCreate has set it.
        sSplashBgImageView = new ImageView(sCocosActivity);
        sSplashBgImageView.setImageResource(R.drawable.splash);
        sSplashBgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // addContentView lays the full-screen, center-cropped splash over the existing content
        // instead of replacing it.
        sCocosActivity.addContentView(sSplashBgImageView,new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT));
    }

    /////////// 相机权限申请
    public void verifyCameraPermissions() {
        // android 6.0 以上动态权限判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later, CAMERA and WRITE_EXTERNAL_STORAGE are requested with code 3
            // even when already granted; the result reaches only the base class and NativeUtils.
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            requestPermissions(PERMISSIONS_STORAGE, 3);
        }
    }

    public static void verifyReadStatePermission() {
        // android 6.0 以上动态权限判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           // On Android M and later this delegates to verifyStoragePermissions, so a prompt result
           // leads to initSdks.
           verifyStoragePermissions();
        }
    }

    ////////////////////获取电话权限
    public void verifyTelephonePermissions() {
        // Asks for READ_PHONE_STATE with request code 2 only when it is not granted; that code has
        // no handling here beyond the base class and NativeUtils.
        int permission = ContextCompat.checkSelfPermission(this,
                "android.permission.READ_PHONE_STATE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有电话权限，去申请，会弹出对话框
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
        }
    }


    /**
     * Returns the OAID read from preferences in onCreate, or "" when none was stored.
     */
    public static String getOAID() {
        return mStrOaid;
    }

    //将所有权限集中添加，然后统一弹窗
    public static void verifyAllPermissions() {
        // Requests every listed permission not yet granted, in one prompt, with code 1002. That
        // code is not REQUEST_EXTERNAL_STORAGE, so the result does not run initSdks; it goes only
        // to the base class and NativeUtils.
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRIVILEGED_PHONE_STATE",
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permissionName = permissions[i];
            int permissionState = ContextCompat.checkSelfPermission(sAppActivity, permissionName);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissionName);
            }
        }
        //有权限没有通过，需要申请
        if (permissionList.size() > 0) {
            String[] deniedPermissions = permissionList.toArray(new String[permissionList.size()]);
                        // No request is made when everything is already granted.
                        ActivityCompat.requestPermissions(sAppActivity, deniedPermissions, 1002);
        }
    }

    public static String getVersionName() {

        PackageManager pkgManager = _context.getPackageManager();
        PackageInfo packageInfo ;
        try{
            // Reads versionName for this package from the package manager.
            packageInfo = pkgManager.getPackageInfo(_context.getPackageName(),0);
            return packageInfo.versionName;
        }catch(Exception e) {
            e.printStackTrace();
            // Any lookup failure returns "1.0.0".
            return "1.0.0";
        }

    }

    public static void startOssUpload(String fileName){
        // Uploads files/capture/<fileName> under "math-learning-record/<fileName>".
        String imagePath = _context.getFilesDir().getPath() + "/capture/" + fileName;

        Log.d("OSS", "imagename = " + imagePath);
        final String uploadUrl = UploadHelper.uploadImage(_context.getApplicationContext(), "math-learning-record/" + fileName, imagePath);
        Log.d("OSS", "上传成功" + uploadUrl);
        // On success the local file is deleted and the folder is scanned again; a null URL keeps
        // the file for a later scan.
        if(uploadUrl != null){
            FileUtil.deleteDirOrFile(imagePath);
            checkImageAllUpload();
        }
    }

    private static void checkImageAllUpload(){

        Log.d("OSS", "开始检测是否还有未上传图片");
        // Each file in files/capture is passed to startOssUpload, which scans again after each
        // success, so the two methods call each other until no upload succeeds or no files remain.
        String fileFolder = _context.getFilesDir().getPath() + "/capture/";
        File file = new File(fileFolder);
        File[] files = file.listFiles();
        // listFiles returns null when the folder does not exist, which is handled the same as an
        // empty folder.
        if(files == null || files.length <= 0){
            return;
        }
        for(File mFile: files){
            Log.d("OSS 文件检查", mFile.getName());
            startOssUpload(mFile.getName());
        }
    }

    public static void startDownloadApk(String downloadUrl){

        try{
            Log.d("DOWNLOAD", "开始下载 " );
            // Errors thrown while starting the download are printed and not reported to script.
            InstallReceiver.downloadApk(_context, downloadUrl);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Read by the SensorsData dynamic super properties; mStrOaid is loaded in onCreate and
     * mStrIMEI is filled by getIMEITrue.
     */
    public static String mStrOaid = "";
    public static String mStrIMEI = "";


    public static String getIMEITrue()
    {


        // Once a non-empty id is stored, later calls return it without querying the
        // TelephonyManager again.
        if(mStrIMEI == null || mStrIMEI.length() <= 0) {
            String deviceId = "";
            // From Android Q on it returns "" without storing anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return "";
            TelephonyManager tm = (TelephonyManager) sAppActivity.getSystemService(
                    TELEPHONY_SERVICE);

            // On Android M and later, without READ_PHONE_STATE, it returns "" and stores nothing,
            // so a later call after a grant tries again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(sAppActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            // The device id is read only when getDeviceId is non-null; from Android O on, getImei
            // supplies the value, and a null result becomes "".
            deviceId = tm.getDeviceId() != null ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId()) : "";
            if (deviceId == null) deviceId = "";
            AppActivity.mStrIMEI = deviceId;
        }
        return AppActivity.mStrIMEI;
    }

    public static String getDeviceInfo()
    {
            String cpu = Build.HARDWARE;
            JSONObject getObject = new JSONObject();
            // Builds a JSON string of device facts, including ANDROID_ID as deviceId.
            String deviceId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);

            int sdkVersion = Build.VERSION.SDK_INT;
            String cpuArch;
            // From Lollipop on, cpuArch is the first entry of SUPPORTED_ABIS, falling back to
            // CPU_ABI when that list is empty.
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            String[] supportedAbis = Build.SUPPORTED_ABIS;
                    if (supportedAbis != null && supportedAbis.length > 0) {
                cpuArch = supportedAbis[0];
                        } else {
                cpuArch = Build.CPU_ABI;
                        }
            } else {
            cpuArch = Build.CPU_ABI;
                    }

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            _activityManager.getMemoryInfo(memoryInfo);
            // Total memory is divided by 1,000,000, giving decimal megabytes: 4,000,000,000 bytes
            // becomes 4000.
            long totalMemory = memoryInfo.totalMem / 1000000;

            String currentLanguage = Locale.getDefault().getLanguage();

            boolean isHarmonyOS = HarmonyUtils.isHarmonyOS();
            try {
            getObject.put("totalMemory", totalMemory);
                    getObject.put("deviceId", deviceId);
                    getObject.put("cpuArch", cpuArch);
                    getObject.put("cpu", cpu);
                    // os is "HarmonyOS" when HarmonyUtils.isHarmonyOS() returns true, and
                    // "Android" otherwise.
                    getObject.put("os", isHarmonyOS ? "HarmonyOS" : "Android");
                    getObject.put("currentLanguage", currentLanguage);
                    getObject.put("deviceBrand", Build.BRAND);
                    // deviceModel joins brand and model with a space, while deviceBrand holds the
                    // brand alone. Errors from put are ignored, so fields added before a failure
                    // are still returned.
                    getObject.put("deviceModel", Build.BRAND + " " + Build.MODEL);
                    getObject.put("osVersion", Build.VERSION.SDK_INT);
            
            } catch (Exception e) {
            
            }
        Log.d("AppActivity", "js call deviceId " + getObject.toString());
            return getObject.toString();
    }
}
