/*
 * Shared settings for the capture screen: permission request codes, the timestamp file-name
 * pattern, file extensions, the recording length cap, and helpers that check or request permission
 * sets. The full set (camera and audio) gates video, and the capture set (camera) gates opening
 * the screen; on API 28 and below, both also include external storage write. The checkAndRequest
 * helpers return true only when everything is already granted. Otherwise they send a request and
 * return false, and the outcome arrives in the activity's onRequestPermissionsResult under the
 * given code.
 */
package com.cocos.game.htcamera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class HTCameraConst {
    /**
     * Viewer dialogs report through this; the activity reads 0 as accept and negative values as
     * discard.
     */
    public interface PreviewDialogCallback {
        public void onPreviewDialogCallBack(int result, String filepath);
    }
    /**
     * Distinct values so onRequestPermissionsResult can tell which request answered.
     */
    public static final int REQUEST_ALL_PERMISSIONS_CODE = 167;
    public static final int REQUEST_CAPTURE_PERMISSIONS_CODE = 168;
    public static final int REQUEST_AUDIO_PERMISSIONS_CODE = 169;
    /**
     * SimpleDateFormat pattern with milliseconds, used by createFile as the file-name stem.
     */
    public static final String FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS";
    public static final String PHOTO_EXTENSION = ".jpg";
    public static final String VIDEO_EXTENSION = ".mp4";
    /**
     * Maximum recording length in milliseconds (five minutes), used as the countdown length.
     */
    public static final int RECORD_MAX_TIME = 300000;

    /**
     * Picked once at class load from the running SDK level; P is API 28.
     */
    public static final String[] REQUIRED_PERMISSIONS =
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ?
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
                    :
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO
            };

    public static final String[] CAPTURE_REQUIRED_PERMISSIONS =
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
                    :
                    new String[]{
                            Manifest.permission.CAMERA,
            };

    /**
     * Returns false at the first permission not granted, and true only when every listed one is
     * granted.
     */
    public static boolean allPermissionsGranted(Activity activity) {
        for (String permission : REQUIRED_PERMISSIONS) {
            int permissionState = ContextCompat.checkSelfPermission(activity, permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    public static boolean capturePermissionsGranted(Activity activity) {
        for (String permission : CAPTURE_REQUIRED_PERMISSIONS) {
            int permissionState = ContextCompat.checkSelfPermission(activity, permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns immediately without waiting; a false result means a request dialog has been
     * launched.
     */
    public static boolean checkAndRequestAllPermissions(Activity activity, int requestCode) {
        if (!allPermissionsGranted(activity)) {
            ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, requestCode);
            return false;
        } else {
            return true;
        }
    }
    public static boolean checkAndRequestCapturePermissions(Activity activity, int requestCode) {
        if (!capturePermissionsGranted(activity)) {
            ActivityCompat.requestPermissions(activity, CAPTURE_REQUIRED_PERMISSIONS, requestCode);
            return false;
        } else {
            return true;
        }
    }
}
