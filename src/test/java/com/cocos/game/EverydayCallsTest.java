/*
 * Covers AppActivity's, NativeUtils's and PelvibexInstance's everyday static calls under
 * Robolectric, with each test starting the app through AppHost. It covers SDK start after the
 * storage permission, device and app facts, and dialogs, status bar, orientation and outside
 * intents. It also covers permission requests and their answers to the script, JSInterfaceUtil's
 * argument array, the SMS code observer and the Bluetooth keyboard check. Outcomes are read from
 * tagged logs, the script log and Robolectric shadows.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.pelvibex.mylibrary.PelvibexInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EverydayCallsTest {

    /**
     * Grants on the application shadow, so checks made after this call see the permissions as
     * held.
     */
    private static void grant(String... permissions) {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        app.grantPermissions(permissions);
    }

    @Test
    public void sdksStartWithStoragePermissionOrWhenItIsAnswered() throws Exception {
        ActivityController<AppActivity> controller = AppHost.start();
        // Without the storage permission, start does not start the SDKs; an answer to request 1,
        // even an empty one, does.
        assertFalse(AppHost.logs("AppActivity").contains("initSdks"));
        controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(AppHost.logs("AppActivity").contains("initSdks"));
        assertNotNull(AppActivity.wx_api);
        // These lines may only appear after later looper work, so await polls for them.
        AppHost.await("ZCSobot", "initSobotSDK appkey=YOUR_SOBOT_APP_KEY");
        AppHost.await("SensorsData", "start http://sensors.example/sa?project=mathpro");

        // The pause and resume must reach SDKWrapper, which also logged its init and onStart.
        controller.pause().resume();
        assertTrue(AppHost.logs("SDKWrapper").containsAll(java.util.Arrays.asList("init", "onStart", "onPause", "onResume")));

        // With the permission already held, a fresh start starts the SDKs at once, and SensorsData
        // tracks the install event.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.start();
        AppHost.await("SensorsData", "track $AppInstall");
    }

    @Test
    public void deviceAndAppFacts() throws Exception {
        AppHost.start();
        // getIMEI returns the ANDROID_ID secure setting, which is set here to a1b2.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", AppActivity.getIMEI());
        JSONObject info = new JSONObject(AppActivity.getDeviceInfo());
        // Only the keys are checked, since their values depend on the Robolectric device.
        for (String key : new String[]{"totalMemory", "deviceId", "cpuArch", "cpu", "os", "currentLanguage",
                "deviceBrand", "deviceModel", "osVersion"}) {
            assertTrue(key, info.has(key));
        }
        assertEquals("Android", info.getString("os"));
        // The channel values match those written into deviceHtData at start.
        assertEquals("YINGYONG", AppActivity.getAppChannel());
        assertEquals("0", AppActivity.getAppChannelAdinfo());
        Application app = RuntimeEnvironment.getApplication();
        // versionName is changed on the package manager's live record, so getVersionName must look
        // it up on every call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.1";
        assertEquals("2.4.1", AppActivity.getVersionName());
        // An empty clipboard gives an empty string, not null.
        assertEquals("", AppActivity.getPasteString());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("room", "123456"));
        assertEquals("123456", AppActivity.getPasteString());
        // False on a Robolectric device with no extra packages installed.
        assertFalse(AppActivity.isWeixinAvilible());
        // The path is the public Download folder under the storage that AppHost set up.
        assertTrue(AppActivity.getSdcardPath().endsWith("Download"));
    }

    @Test
    public void screenCalls() throws Exception {
        AppActivity activity = AppHost.start().get();
        // The dialog and toast are posted, and idle lets them appear before the checks.
        AppActivity.showTips("hello");
        AppActivity.showToast("toast");
        AppHost.idle();
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("toast", ShadowToast.getTextOfLatestToast());

        // The theme starts full screen: shown first, then hidden again.
        AppActivity.cocosChangeStatusBarVisiable(true);
        AppHost.idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppActivity.cocosChangeStatusBarVisiable(false);
        AppHost.idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // "0" asks for sensor landscape and "1" for sensor portrait, each applied only after idle.
        AppActivity.cocosChangeOrientation("0");
        AppHost.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        AppActivity.cocosChangeOrientation("1");
        AppHost.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // Each call starts one activity, and getNextStartedActivity removes it from the queue, so
        // each check sees its own intent.
        AppActivity.jump2web("https://example.org/");
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).getNextStartedActivity().getData());
        // showCallPhone opens the dialer with ACTION_DIAL instead of placing the call.
        NativeUtils.showCallPhone("10086");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // showSetting starts the app details screen for a result, so its intent sits in the
        // for-result queue.
        NativeUtils.showSetting();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        PelvibexInstance.openSetting(activity);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        PelvibexInstance.openBluetoothSetting(activity);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionsAskOnlyForMissingAndAnswersReachScript() throws Exception {
        AppActivity activity = AppHost.start().get();
        // With read already granted, only the write permission is requested.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppActivity.verifyStoragePermissions();
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // In these answers, 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        answer(activity, 0);
        // verifyCameraPermissions requests camera and write storage under code 3. The answer
        // reaches the script as one eval, with the names and results each joined by commas.
        activity.verifyCameraPermissions();
        answer(activity, 0, -1);
        AppHost.await("CocosScript", "eval: window.NativeCallback.onPermissionsResult(3, "
                + "'android.permission.CAMERA,android.permission.WRITE_EXTERNAL_STORAGE', '0,-1')");

        // The comma-separated names are requested as two permissions under the caller's code 7,
        // and their answers come back the same way, even though the names are not real
        // permissions.
        NativeUtils.requestPermissions("a,b", 7);
        answer(activity, 0, -1);
        AppHost.await("CocosScript", "eval: window.NativeCallback.onPermissionsResult(7, 'a,b', '0,-1')");
        // CAMERA is not held yet; granting it makes checkPermission true.
        assertFalse(NativeUtils.isCameraAuthorize());
        grant(Manifest.permission.CAMERA);
        assertTrue(NativeUtils.checkPermission(Manifest.permission.CAMERA));

        // The same refusal of request 101 for RECORD_AUDIO is delivered three times; afterwards
        // the script must have a nativeIflytekEvent result for 101.
        for (int i = 0; i < 3; i++) {
            activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        }
        AppHost.await("CocosScript", "nativeIflytekEvent: result,101");
    }

    @Test
    public void scriptArgumentsMakeOneArray() {
        String script = JSInterfaceUtil.createScript("onEvent");
        // Arguments are appended in call order, and addArgsEnd closes the array. Strings are
        // escaped, so each backslash and quote gains a backslash while $ stays as is, and "[]"
        // stays a quoted string.
        assertEquals("[true,2,\"a$\\\\\\\"b\"]", JSInterfaceUtil.addArgsEnd(JSInterfaceUtil.addArgsForString(
                JSInterfaceUtil.addArgsForNumber(JSInterfaceUtil.addArgsForBoolean(script, true), 2), "a$\\\"b")));
        assertEquals("[2,false]", JSInterfaceUtil.addArgsEnd(JSInterfaceUtil.addArgsForBoolean(
                JSInterfaceUtil.addArgsForNumber(script, 2), false)));
        assertEquals("[\"[]\",3]", JSInterfaceUtil.addArgsEnd(JSInterfaceUtil.addArgsForNumber(
                JSInterfaceUtil.addArgsForString(script, "[]"), 3)));
        // addArgsForObject adds an encoded form of the object's text as a string, not the object
        // itself.
        assertEquals("[\"eyJhIjoxfQ==\"]", JSInterfaceUtil.addArgsEnd(JSInterfaceUtil.addArgsForObject(script, "{\"a\":1}")));
    }

    /** Answers the pending permission request as the system's permission screen does. */
    private static void answer(AppActivity activity, int... results) {
        // The request's names are copied back so that the results line up with them by index.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(names, request.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The host's SMS provider: the inbox rows a run makes, newest first. */
    public static class SmsProvider extends ContentProvider {
        /**
         * Static so the test can add rows after registering the provider; every query returns this
         * same cursor whatever the uri or selection.
         */
        static final MatrixCursor rows = new MatrixCursor(new String[]{"_id", "address", "body", "date"});

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are accepted and ignored, since only queries matter to the observer.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void smsCodeIsReadOnceByTheObserver() throws Exception {
        AppActivity activity = AppHost.start().get();
        AppActivity.cocosSmsObserver();
        AppHost.idle();
        // The observer first asks for the SMS permissions under request code 1027.
        assertEquals(1027, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A refusal is not asked again.
        answer(activity, -1, -1);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A new call asks again; that request is answered with grants below, once the provider is
        // in place.
        AppActivity.cocosSmsObserver();
        AppHost.idle();

        grant(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        ShadowContentResolver.registerProviderInternal("sms", new SmsProvider());
        // One inbox row whose body carries the six-digit code 482913 inside a longer sentence.
        SmsProvider.rows.addRow(new Object[]{"9", "10690", "您的验证码是 482913，五分钟内有效", 1L});
        answer(activity, 0, 0);
        Uri inbox = Uri.parse("content://sms/inbox");
        // A change on the inbox uri wakes the observer, which reads the row and sends its code to
        // the script.
        activity.getContentResolver().notifyChange(inbox, null);
        AppHost.idle();
        assertTrue(AppHost.script().contains("nativeIflytekEvent: result,482913"));
        // A second change over the same row must not send the code again.
        activity.getContentResolver().notifyChange(inbox, null);
        AppHost.idle();
        assertEquals(1, Collections.frequency(AppHost.script(), "nativeIflytekEvent: result,482913"));
        AppActivity.removeSmsObserver();
        // removeSmsObserver must leave no observer registered on the sms uri.
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Uri.parse("content://sms")).isEmpty());
    }

    @Test
    public void bluetoothKeyboardNeedsAdapterOnAndABondedConnectedKeyboard() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, the check fails before any device is looked at.
        shadowOf(adapter).setEnabled(false);
        assertFalse(PelvibexInstance.getConnectedBluetoolthKeyboard());
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice keyboard = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(keyboard).setConnected(true);
        java.lang.reflect.Constructor<BluetoothClass> deviceClass = BluetoothClass.class.getDeclaredConstructor(int.class);
        deviceClass.setAccessible(true);
        shadowOf(keyboard).setBluetoothClass(deviceClass.newInstance(1344));
        shadowOf(adapter).setBondedDevices(Collections.singleton(keyboard));
        // A bonded, connected device with this class value is still not enough.
        assertFalse(PelvibexInstance.getConnectedBluetoolthKeyboard());
        Class<?> bluetooth = Class.forName("android.bluetooth.IBluetooth");
        // The adapter's service is replaced by a proxy whose int-returning methods all answer
        // STATE_CONNECTED and whose other methods return null; this is what finally makes the
        // check pass.
        ReflectionHelpers.setField(adapter, "mService", Proxy.newProxyInstance(bluetooth.getClassLoader(),
                new Class<?>[]{bluetooth}, (proxy, method, args) -> method.getReturnType() == int.class
                        ? BluetoothAdapter.STATE_CONNECTED : null));
        assertTrue(PelvibexInstance.getConnectedBluetoolthKeyboard());
        // Changing only the device's class value turns the result back to false.
        shadowOf(keyboard).setBluetoothClass(deviceClass.newInstance(1028));
        assertFalse(PelvibexInstance.getConnectedBluetoolthKeyboard());
    }
}
