/*
 * Runs a full-screen CameraX capture screen. Once camera permission is confirmed,
 * beginCanUseCamera gets the ProcessCameraProvider, and switchCameraPosition binds a preview, an
 * ImageCapture and a Recorder-backed VideoCapture to this activity's lifecycle. captureMode
 * decides what the record button does: takePicture saves a timestamped JPEG, while startRecord and
 * stopRecord toggle an MP4 recording that a countdown timer caps. Each saved file opens in a
 * viewer dialog whose callback reaches onPreviewCallBack, which either returns the file through
 * the result Intent or deletes it. After every mode, camera or light-toggle change,
 * checkAndChangeLightMode maps mIsLightOn onto the photo flash mode or the video torch.
 */
package com.cocos.game.htcamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.garvabex.xhtxy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Full-screen capture screen that takes a photo or records a video and returns it to the caller
 * through the result Intent extras "type" and "filepath". A cancel sets RESULT_CANCELED.
 */
public class HTCameraActivity extends AppCompatActivity {
    public static final String TAG = "HTCameraActivity";
    // TIME
    private TextView mRecordTimeText = null;
    // CAPTURE MODE
    private final static int CAPTURE_MODE_PHOTO = 301;
    private final static int CAPTURE_MODE_VIDEO = 302;

    private PreviewView previewView;
    private FrameLayout mNotRecordLayer;
    private ImageView mImgBtnVideoBot, mImgBtnCaptureBot;
    private Button captureButton, videoButton;
    private ImageButton recordButton;
    private FrameLayout mRecordingTimeLayer;
    private ProcessCameraProvider cameraProvider = null;
    /**
     * Non-null only while a recording is running; startRecord, onBackPressed and the record button
     * all branch on it.
     */
    private Recording activeRecording = null;
    /**
     * Camera returned by the latest successful bind, and null before it, so every torch and flash
     * call checks it first.
     */
    private Camera mCameraNow = null;
    private VideoCapture<Recorder> videoCapture;
    private ImageCapture imageCapture;

    /**
     * Zero until the first bind applies a mode. switchCameraPosition sets it back to zero before
     * reapplying the mode, so switchCameraMode does not skip the same mode after a rebind.
     */
    private int captureMode = 0;
    // 是否亮灯
    private boolean mIsLightOn = false;
    /**
     * Starts null. switchCameraPosition treats null as "not the back camera", so the first bind
     * picks DEFAULT_BACK_CAMERA.
     */
    private CameraSelector mCameraPos = null;
    // 保存路径
    private File outputDirectory = null;
    // 定时器
    private CountDownTimer mRecordTimer = null;
    // 是否已授权完毕
    private boolean mAllPermissionGood = false;

    // 录制屏幕时间
    private void showRecordTime(long timeLong) {
        // Turns elapsed milliseconds into zero-padded mm:ss, for example 75000 gives second 75,
        // then min 1 and second 15, shown as "01:15". Minutes are not capped at two digits.
        long second = timeLong / 1000;
        long min = second / 60;
        second = second % 60;

        if (mRecordTimeText != null) {
            StringBuilder sb = new StringBuilder(6);
            if (min < 10) {
                sb.append("0");
            }
            sb.append(min);
            sb.append(":");
            if (second < 10) {
                sb.append("0");
            }
            sb.append(second);
            mRecordTimeText.setText(sb.toString());
        }
    }

    private void startRecord() {
        // Ignores a second start while recording, and any start before the first bind has created
        // videoCapture.
        if (activeRecording != null || videoCapture == null) {
            return;
        }

        // Hides the mode and camera controls for the length of the recording; endVideoRecordAction
        // shows them again.
        mNotRecordLayer.setVisibility(View.INVISIBLE);
        recordButton.setImageResource(R.drawable.ic_video_recording);

        mRecordingTimeLayer.setVisibility(View.VISIBLE);
        showRecordTime(0);
        // A timer is built only when none exists. endVideoRecordAction and onFinish clear it, so
        // each recording gets a fresh one.
        if (null == mRecordTimer) {
            showRecordTime(0);
            // onTick receives the remaining milliseconds, so elapsed time is the maximum minus the
            // remainder; for example 295000 remaining shows 5000 as "00:05".
            mRecordTimer = new CountDownTimer(HTCameraConst.RECORD_MAX_TIME, 1000) {
                @Override
                public void onTick(long l) {
                    showRecordTime(HTCameraConst.RECORD_MAX_TIME - l);
                }

                @Override
                public void onFinish() {
                    // Cleared before stopRecord so the timer that just finished is not cancelled
                    // again, and the next startRecord builds a new one.
                    mRecordTimer = null;
                    stopRecord();
                }
            };
            mRecordTimer.start();
        }

        // create and start a new recording session
        File outFile = createFile(outputDirectory, HTCameraConst.FILENAME_FORMAT, HTCameraConst.VIDEO_EXTENSION);
        Log.i(TAG, "outFile: " + outFile);
        FileOutputOptions outputOptions = new FileOutputOptions.Builder(outFile).build();

        if (ContextCompat.checkSelfPermission(HTCameraActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(HTCameraActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, HTCameraConst.REQUEST_AUDIO_PERMISSIONS_CODE);
        }

        // Recording events arrive on the main thread. The Finalize event that
        // handleVideoRecordEvent acts on comes only after stop() has run.
        activeRecording = videoCapture.getOutput()
                .prepareRecording(this, outputOptions)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(this),
                        recordEvent -> handleVideoRecordEvent(recordEvent)
                );
    }

    /**
     * stop() only asks the Recorder to finalize. The file and its viewer come later through
     * handleVideoRecordEvent, while the controls are reset here at once.
     */
    private void stopRecord() {
        if (activeRecording == null) {
            return;
        }
        if (activeRecording != null) {
            activeRecording.stop();
            activeRecording = null;
        }
        endVideoRecordAction();
    }

    /**
     * Applies photo or video mode to the labels, bottom markers and record-button icon, then
     * re-evaluates the light.
     */
    private void switchCameraMode(int mode) {
        if (mode == captureMode) {
            return;
        }

        // Before the first bind both use cases are null, so a mode click then has no effect.
        if (imageCapture == null && videoCapture == null) {
            return;
        }

        captureMode = mode;

        // Stopping here means that when the recording finalizes, handleVideoRecordEvent sees
        // CAPTURE_MODE_PHOTO and shows its toast instead of opening the video viewer.
        stopRecord();

        if (captureMode == CAPTURE_MODE_PHOTO) {
            if (null != mImgBtnVideoBot) {
                mImgBtnVideoBot.setVisibility(View.INVISIBLE);
            }
            if (null != mImgBtnCaptureBot) {
                mImgBtnCaptureBot.setVisibility(View.VISIBLE);
            }
            videoButton.setTextColor(getResources().getColor(R.color.camera_title_gray));
            captureButton.setTextColor(getResources().getColor(R.color.white));
            recordButton.setImageResource(R.drawable.ic_capture);
        } else {
            if (null != mImgBtnVideoBot) {
                mImgBtnVideoBot.setVisibility(View.VISIBLE);
            }
            if (null != mImgBtnCaptureBot) {
                mImgBtnCaptureBot.setVisibility(View.INVISIBLE);
            }
            videoButton.setTextColor(getResources().getColor(R.color.white));
            captureButton.setTextColor(getResources().getColor(R.color.camera_title_gray));
            recordButton.setImageResource(R.drawable.ic_video_start);
        }

        // Photo mode uses the capture flash and video mode uses the torch, so the light must be
        // set again for the new mode.
        checkAndChangeLightMode();
    }

    /**
     * Flips between the two default selectors by reference, rebuilds all three use cases and
     * rebinds them. It is also the first bind, called from beginCanUseCamera.
     */
    private void switchCameraPosition() {
        if (mCameraPos == CameraSelector.DEFAULT_BACK_CAMERA) {
            mCameraPos = CameraSelector.DEFAULT_FRONT_CAMERA;
        } else {
            mCameraPos = CameraSelector.DEFAULT_BACK_CAMERA;
        }

        // Scales the display size so the longer side is at most 1280 while keeping the aspect
        // ratio. For example, a 1080x2400 portrait screen gives w = 1280*1080/2400 = 576 (integer
        // division) and h = 1280.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        if (w > h) {
            if (w > 1280) {
                h = 1280 * h / w;
                w = 1280;
            }
        } else {
            if (h > 1280) {
                w = 1280 * w / h;
                h = 1280;
            }
        }

        imageCapture = new ImageCapture.Builder()
                .setTargetResolution(new Size(w, h))
                .build();

        // Prefers HD. If HD is unsupported, the fallback strategy looks around SD, first at higher
        // and then at lower qualities.
        Recorder recorder = new Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.higherQualityOrLowerThan(Quality.SD)))
                .build();
        videoCapture = VideoCapture.withOutput(recorder);

        Preview preview = new Preview.Builder().setTargetRotation(Surface.ROTATION_0).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        try {
            // Releases the previous camera's use cases before binding the new selector. If binding
            // fails, the error is logged and mCameraNow keeps its previous value.
            cameraProvider.unbindAll();
            // Bind use cases to camera
            mCameraNow = cameraProvider.bindToLifecycle(
                    HTCameraActivity.this, mCameraPos, preview, imageCapture, videoCapture);
        } catch (Exception exc) {
            Log.e(TAG, "Use case binding failed", exc);
        }

        // Keeps the current mode, or defaults to photo on the first bind. Setting captureMode to
        // zero forces switchCameraMode to reapply the UI and light for the new camera.
        int mode = captureMode;
        if (mode == 0) {
            mode = CAPTURE_MODE_PHOTO;
        }
        captureMode = 0;
        switchCameraMode(mode);
    }

    public interface DialogCallback {
        void onDialogButtonClick(String result);
    }

    /**
     * While a recording is active, back is refused with a toast; otherwise the screen closes with
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (null == activeRecording) {
            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            super.onBackPressed();
        } else {
            Toast.makeText(this, "正在录制视频中...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the viewer's verdict. A result of 0 returns the type and path and finishes. Any
     * negative result deletes the file, and only results other than -1 also show an error toast. A
     * positive result leaves everything as it is.
     */
    protected void onPreviewCallBack(String type, int result, String filepath) {
        if (result == 0) {
            Intent data = new Intent();
            data.putExtra("type", type);
            data.putExtra("filepath", filepath);
            setResult(RESULT_OK, data);
            finish();
        } else if (result < 0) {
            File file = new File(filepath);
            if (file.exists()) {
                file.delete();
            }
            if (result != -1) {
                Toast.makeText(HTCameraActivity.this, "预览错误，可能是拍照失败或文件损坏了！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void takePicture() {
        if (imageCapture == null) {
            return;
        }

        // Only the path is built here; the capture writes the file. Millisecond timestamps keep
        // names apart unless two captures share a millisecond.
        File photoFile = createFile(outputDirectory, HTCameraConst.FILENAME_FORMAT, HTCameraConst.PHOTO_EXTENSION);
        Log.i(TAG, "takePicture outFile: " + photoFile);
        // Setup image capture listener which is triggered after photo has been taken
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
        imageCapture.takePicture(
                outputOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onError(@NonNull ImageCaptureException exc) {
                        Toast.makeText(getBaseContext(), "拍照失败！", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Photo capture failed: " + exc.getMessage());
                    }

                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                        CameraPicViewer viewer = new CameraPicViewer(HTCameraActivity.this);
                        // The path taken from the saved URI is handed to the viewer and comes back
                        // as filepath in the callback.
                        viewer.setPreviewImage(output.getSavedUri().getPath());
                        viewer.setListener(new HTCameraConst.PreviewDialogCallback() {
                            @Override
                            public void onPreviewDialogCallBack(int result, String filepath) {
                                onPreviewCallBack("image", result, filepath);
                            }
                        });
                        viewer.show();
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set full screen flag
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.camera_view_v1);

        // Resolved before the camera can start so that both capture methods have their target
        // folder.
        outputDirectory = getOutputDirectory();

        // If permission is already granted, the camera starts now. The provider listener is posted
        // to the main thread, so it runs after the view lookups below have been assigned.
        // Otherwise onRequestPermissionsResult starts the camera.
        if (HTCameraConst.checkAndRequestCapturePermissions(this, HTCameraConst.REQUEST_CAPTURE_PERMISSIONS_CODE)) {
            beginCanUseCamera();
        }

        previewView = findViewById(R.id.preview);
        mNotRecordLayer = findViewById(R.id.not_record_layout);
        mImgBtnVideoBot = findViewById(R.id.video_button_bot);
        mImgBtnCaptureBot = findViewById(R.id.capture_button_bot);
        captureButton = findViewById(R.id.capture_button);
        videoButton = findViewById(R.id.video_button);
        ImageButton switchCameraButton = findViewById(R.id.switchCamera_button);
        ImageButton backButton = findViewById(R.id.back_button);
        recordButton = findViewById(R.id.record_button);
        mRecordingTimeLayer = findViewById(R.id.recording_bot);
        mRecordTimeText = findViewById(R.id.recording_time);

        // The timer row is shown only while recording.
        mRecordingTimeLayer.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCameraMode(CAPTURE_MODE_PHOTO);
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video mode needs the full permission set, including audio. If it is missing, a
                // request is sent and this click returns, and onRequestPermissionsResult switches
                // to video once the permissions are granted.
                if (!mAllPermissionGood) {
                    if (!HTCameraConst.checkAndRequestAllPermissions(HTCameraActivity.this, HTCameraConst.REQUEST_ALL_PERMISSIONS_CODE)) {
                        return;
                    }
                    mAllPermissionGood = true;
                }
                switchCameraMode(CAPTURE_MODE_VIDEO);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero means no bind has applied a mode yet; the button is also disabled until the
                // provider is ready.
                if (captureMode == 0) {
                    return;
                }
                if (captureMode == CAPTURE_MODE_PHOTO) {
                    takePicture();
                } else {
                    if (activeRecording != null) {
                        stopRecord();
                    } else {
                        startRecord();
                    }
                }
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCameraPosition();
                checkAndChangeLightMode();
            }
        });

        ToggleButton lightToggle = findViewById(R.id.switchLight_button);
        lightToggle.setChecked(false);
        // 设置按钮状态改变的监听器
        lightToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 根据按钮的状态更新 mIsLightOn 变量
                mIsLightOn = isChecked;
                lightToggle.setBackgroundResource(isChecked ? R.drawable.ic_light_on : R.drawable.ic_light_off);
                checkAndChangeLightMode();
            }
        });

        // 相机就绪前隐藏操作层并禁用拍摄按钮
        mNotRecordLayer.setVisibility(View.INVISIBLE);
        recordButton.setEnabled(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Turns the torch off while the camera is still bound, before unbinding below.
        _enableCameraTorch(false);

        // Cancelled so onFinish cannot call stopRecord after the activity is gone.
        if (null != mRecordTimer) {
            mRecordTimer.cancel();
            mRecordTimer = null;
        }

        if (null != cameraProvider) {
            cameraProvider.unbindAll();
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        if (null != cameraProviderFuture) {
            cameraProviderFuture.cancel(true);
        }

        if (previewView != null) {
            previewView.removeAllViews();
            previewView.destroyDrawingCache();
            previewView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The all-permissions code comes from the video button and leads to video mode on success.
        // The capture code comes from onCreate: the camera starts if granted, otherwise the screen
        // closes.
        if (requestCode == HTCameraConst.REQUEST_ALL_PERMISSIONS_CODE) {
            if (HTCameraConst.allPermissionsGranted(this)) {
                mAllPermissionGood = true;
                switchCameraMode(CAPTURE_MODE_VIDEO);
            } else {
                Toast.makeText(this, "用户拒绝授予权限，无法切换录制视频！", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == HTCameraConst.REQUEST_CAPTURE_PERMISSIONS_CODE) {
            if (HTCameraConst.capturePermissionsGranted(this)) {
               beginCanUseCamera();
            } else {
                Toast.makeText(this, "用户拒绝授予权限！", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /** Helper function used to create a timestamped file */
    private File createFile(File baseFolder, String format, String extension) {
        String timestamp = new SimpleDateFormat(format, Locale.SIMPLIFIED_CHINESE).format(System.currentTimeMillis());
        return new File(baseFolder, timestamp + extension);
    }

    /**
     * Gets the provider asynchronously. On the main thread it enables the controls and makes the
     * first bind through switchCameraPosition.
     */
    private void beginCanUseCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(HTCameraActivity.this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraProvider = cameraProviderFuture.get();
                    recordButton.setEnabled(true);
                    mNotRecordLayer.setVisibility(View.VISIBLE);
                    // build use cases and bind to camera
                    switchCameraPosition();
                } catch (ExecutionException e) {

                } catch (InterruptedException e) {

                }
            }
        }, ContextCompat.getMainExecutor(HTCameraActivity.this));
    }

    /**
     * Photo mode keeps the torch off and sets the capture flash only when the bound camera reports
     * a flash unit. The other branch turns the torch on only for the back camera with the toggle
     * on.
     */
    private void checkAndChangeLightMode() {
        if (captureMode == CAPTURE_MODE_PHOTO) {
            _enableCameraTorch(false);
            if (null == imageCapture || null == mCameraNow || null == mCameraNow.getCameraInfo() || !mCameraNow.getCameraInfo().hasFlashUnit()) {
                return;
            }
            imageCapture.setFlashMode(mIsLightOn ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF);
        } else if (null != videoCapture) {
            // 前置摄像头不开灯
            _enableCameraTorch(mIsLightOn && mCameraPos == CameraSelector.DEFAULT_BACK_CAMERA);
        }
    }

    /**
     * Only Finalize is acted on. A clean finalize opens the video viewer, unless the mode has
     * meanwhile switched to photo; an error closes the recording. The controls are reset
     * afterwards while still in video mode.
     */
    private void handleVideoRecordEvent(VideoRecordEvent event) {
        if (event instanceof VideoRecordEvent.Start) {
        } else if (event instanceof VideoRecordEvent.Finalize) {
            VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) event;
            if (!finalizeEvent.hasError()) {
                Uri outUri = finalizeEvent.getOutputResults().getOutputUri();
                if (captureMode == CAPTURE_MODE_PHOTO) {
                    Toast.makeText(getBaseContext(), "强制停止，现在是拍照模式", Toast.LENGTH_SHORT).show();
                } else {
                    // The torch stays off while the viewer is open. If the clip is not accepted (a
                    // non-zero result), the light is applied again for the next recording.
                    _enableCameraTorch(false);
                    CameraVideoViewer viewer = new CameraVideoViewer(HTCameraActivity.this);
                    viewer.setPreviewVideo(outUri.getPath());
                    viewer.setListener(new HTCameraConst.PreviewDialogCallback() {
                        @Override
                        public void onPreviewDialogCallBack(int result, String filepath) {
                            if (result != 0) {
                                checkAndChangeLightMode();
                            }
                            onPreviewCallBack("video", result, filepath);
                        }
                    });
                    viewer.show();
                }
            } else {
                // handle error case here
                if (activeRecording != null) {
                    activeRecording.close();
                    activeRecording = null;
                    Log.e(TAG, "Video capture end with error: " + finalizeEvent.getError());
                }
            }
            // Also covers recordings that end with an error, which never pass through stopRecord.
            if (captureMode == CAPTURE_MODE_VIDEO) {
                endVideoRecordAction();
            }

        }
    }

    /**
     * Restores the mode controls, hides the timer row, resets the record icon and cancels any
     * running timer.
     */
    private void endVideoRecordAction() {
        mNotRecordLayer.setVisibility(View.VISIBLE);
        mRecordingTimeLayer.setVisibility(View.INVISIBLE);
        recordButton.setImageResource(R.drawable.ic_video_start);

        if (null != mRecordTimer) {
            mRecordTimer.cancel();
            mRecordTimer = null;
        }
    }

    private File getOutputDirectory() {
        // Uses a subfolder of the first external media directory. mkdir creates only that last
        // level, and the method returns null if the folder neither exists nor can be made.
        File mediaDir = new File(getExternalMediaDirs()[0], getString(io.rong.imlib.R.string.app_name));
        boolean isHasFile = mediaDir.exists();
        if (!isHasFile) {
            isHasFile = mediaDir.mkdir();
        }

        return isHasFile ? mediaDir : null;
    }

    /**
     * Does nothing before the first successful bind.
     */
    private void _enableCameraTorch(boolean enable) {
        if (null != mCameraNow && null != mCameraNow.getCameraControl()) {
            mCameraNow.getCameraControl().enableTorch(enable);
        }
    }
}
