/*
 * Checks HTCameraActivity's screen under Robolectric: the full-screen window and disabled record
 * button at start, the camera permission request and its denial, the controls once the camera is
 * ready, and the outcomes of the CameraPicViewer photo preview. Each test builds the activity
 * through setup(), so it is created, started and resumed before any assertion runs.
 */
package com.cocos.game.htcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.widget.ToggleButton;

import androidx.camera.view.PreviewView;

import com.cocos.game.AppHost;
import com.garvabex.xhtxy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    @Before
    public void setUp() {
        // The device's external storage, where getExternalMediaDirs() lies.
        ShadowEnvironment.addExternalDir("external");
    }

    private static File photo(Activity activity) throws Exception {
        // The name is always the same, so each call replaces the previous photo; an 8x8 JPEG at
        // quality 90 is enough for it to decode.
        File file = new File(activity.getFilesDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void screenOpensFullScreenAndClosesWhenCameraIsRefused() {
        HTCameraActivity activity = Robolectric.buildActivity(HTCameraActivity.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.findViewById(R.id.preview) instanceof PreviewView);
        // Recording stays disabled until the camera is ready, and the permission request uses
        // REQUEST_CAPTURE_PERMISSIONS_CODE.
        assertFalse(activity.findViewById(R.id.record_button).isEnabled());
        assertEquals(HTCameraConst.REQUEST_CAPTURE_PERMISSIONS_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denying the camera shows a toast and finishes the screen.
        activity.onRequestPermissionsResult(HTCameraConst.REQUEST_CAPTURE_PERMISSIONS_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("用户拒绝授予权限！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenBecomesReadyThenBackAndLightControls() throws Exception {
        // The permission is granted before the activity is built, so no request is needed and the
        // record button is enabled once the camera binds; AppHost.until polls until that happens.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HTCameraActivity activity = Robolectric.buildActivity(HTCameraActivity.class).setup().get();
        View record = activity.findViewById(R.id.record_button);
        AppHost.until(record::isEnabled);
        assertTrue(record.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.not_record_layout).getVisibility());
        ToggleButton light = activity.findViewById(R.id.switchLight_button);
        light.performClick();
        assertTrue(light.isChecked());
        // A capture click must not fail, and back then finishes the screen with result code 0,
        // Activity.RESULT_CANCELED.
        activity.findViewById(R.id.capture_button).performClick();
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
    }

    /** The photo preview as the screen opens it once a photo is saved. */
    private static CameraPicViewer showPreview(HTCameraActivity activity, File file) {
        CameraPicViewer viewer = new CameraPicViewer(activity);
        viewer.setPreviewImage(file.getPath());
        viewer.setListener((result, path) -> activity.onPreviewCallBack("image", result, path));
        viewer.show();
        return viewer;
    }

    @Test
    public void previewsAcceptRetakeOrReportLoadFailure() throws Exception {
        HTCameraActivity activity = Robolectric.buildActivity(HTCameraActivity.class).setup().get();
        File file = photo(activity);
        CameraPicViewer retake = showPreview(activity, file);
        // Retake deletes the photo and keeps the screen open.
        retake.findViewById(R.id.retake_pic_button).performClick();
        assertFalse(file.exists());
        assertFalse(activity.isFinishing());

        int[] reported = {0};
        // A viewer given no image reports -2 as soon as it is shown.
        CameraPicViewer empty = new CameraPicViewer(activity);
        empty.setListener((result, path) -> reported[0] = result);
        empty.show();
        assertEquals(-2, reported[0]);
        File broken = photo(activity);
        // The screen treats -2 as a failed preview: it deletes the file and shows an error toast.
        activity.onPreviewCallBack("image", -2, broken.getPath());
        assertFalse(broken.exists());
        assertEquals("预览错误，可能是拍照失败或文件损坏了！", ShadowToast.getTextOfLatestToast());

        file = photo(activity);
        CameraPicViewer accept = showPreview(activity, file);
        // Select finishes the screen with RESULT_OK and returns type "image" and the photo's path
        // as extras.
        accept.findViewById(R.id.select_pic_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("image", shadowOf(activity).getResultIntent().getStringExtra("type"));
        assertEquals(file.getPath(), shadowOf(activity).getResultIntent().getStringExtra("filepath"));
    }
}
