/*
 * Native helpers the game script calls for permissions, the system camera, an in-app camera, album
 * picking, the dialer, app settings, saving to the gallery and file upload. Results go back to
 * script as bridge events or as evaluated JavaScript. The camera and album entry points start an
 * activity with a request code. onActivityResult, called on the instance from getInstance, turns
 * the returned URI into a file path, compresses images to JPEG or saves a video's first frame into
 * the writable path, then sends an onPickPhoto JSON payload on the game thread. Static fields
 * mCameraUri and cameraFileName carry the capture target from callCamera to that handler.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;

import com.cocos.game.htcamera.HTCameraActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.JsbBridgeWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NativeUtils {
    /**
     * Created lazily by getInstance. Static code and callbacks reach the instance methods
     * (onActivityResult, compressImage, saveMyBitmap, noticeJsbBridgeWrapper) through this one
     * object.
     */
    private static NativeUtils mInstance = null;
    /**
     * Request codes that onActivityResult uses to tell which launched activity has returned; they
     * must stay distinct from each other, from PHOTO_CAMERA and from the 2000 used by showSetting.
     */
    private static final int CAMERA_HT_SHOW = 1234;
    private static final int REQUEST_CODE_PICK_IMAGE = 101;
    private static final int REQUEST_CODE_PICK_VIDEO = 102;
    private static final int REQUEST_CODE_PICK_ALL = 103;
    public static final int PHOTO_CAMERA = 10010;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    // fileUri的名字和路径
    private Uri tempUri;
    /**
     * Set by callCamera to the capture target, even when null, and read by the Android 10+
     * PHOTO_CAMERA branch. Because it is static, a second capture started before the first returns
     * replaces it.
     */
    private static Uri mCameraUri;
    //拍照文件的路径
    private static String cameraFileName;
    private static int REQUEST_EXTERNAL_STORAGE = 1;


    /**
     * Returns the same instance on every call after the first.
     */
    public static NativeUtils getInstance() {
        if(mInstance == null) {
            mInstance = new NativeUtils();
        }
        return mInstance;
    }


    // 检查权限
    public static boolean isCameraAuthorize() {
        // Only checks the permission and never prompts the user.
        int permission = ContextCompat.checkSelfPermission(CocosHelper.getActivity(),
                Manifest.permission.CAMERA);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermission(String permission){
        int permissionState = ContextCompat.checkSelfPermission(CocosHelper.getActivity(), permission);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Names are split on commas with no trimming, so "a,b" gives two names, but a space after a
     * comma stays part of the next name. The Activity receives the outcome under requestCode.
     */
    public static void requestPermissions(String permissions, int requestCode){
        String[] strings = permissions.split(",");
        ActivityCompat.requestPermissions(CocosHelper.getActivity(), strings, requestCode);
    }

    /**
     * Returns Android's hint on whether an explanation should be shown before asking for this
     * permission again.
     */
    public static boolean shouldShowRequestPermissionRationale(String permission){
        return ActivityCompat.shouldShowRequestPermissionRationale(CocosHelper.getActivity(), permission);
    }

    /**
     * Joins both arrays with commas before calling script. For example, CAMERA and RECORD_AUDIO
     * with results {0, -1} give 'android.permission.CAMERA,android.permission.RECORD_AUDIO' and
     * '0,-1'. Empty arrays give two empty strings.
     */
    public static void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        String permissionsStr = "";
        for (int i = 0; i < permissions.length; i++) {
            if(i > 0){
                permissionsStr += ",";
            }
            permissionsStr += permissions[i];
        }

        String grantResultsStr = "";
        for (int i = 0; i < grantResults.length; i++) {
            if(i > 0){
                grantResultsStr += ",";
            }
            grantResultsStr += grantResults[i];
        }

        final String script = String.format("window.NativeCallback.onPermissionsResult(%d, '%s', '%s')", requestCode, permissionsStr, grantResultsStr);
        // The script string is evaluated inside runOnGameThread, so the JavaScript runs on the
        // game thread rather than on the caller's thread.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(script);
            }
        });
    }

    //调用拍照
    public static void callCamera() {
        // 添加额外的数据以指示相机应该写入的照片的文件名。
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 确保有相机活动来处理意图
        if (CocosHelper.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // 创建将存放图片的文件
            File photoFile = null;
            Uri photoUri = null;

            // On Android 10 and later the photo goes into a new MediaStore row, so no file path is
            // known yet and cameraFileName is left as it was. Older versions create a file and
            // expose it through a FileProvider content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                photoUri = createImageUri();
            } else {
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (photoFile != null) {
                    cameraFileName = photoFile.getAbsolutePath();
                    // The authority string must match a FileProvider configured for this app, or
                    // getUriForFile throws.
                    photoUri = FileProvider.getUriForFile(CocosHelper.getActivity(), "com.garvabex.xhtxy.file_provider", photoFile);
                }
            }

            System.out.println("photoUri = " + photoUri);

            // If no URI could be made, no activity starts and script is told nothing, so it gets
            // no onPickPhoto event for this attempt.
            mCameraUri = photoUri;
            // 仅当文件已成功创建时继续
            if (photoUri != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // grant URI access to every camera app on older systems
                    List<ResolveInfo> resolvedIntentActivities = CocosHelper.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        String packageName = resolvedIntentInfo.activityInfo.packageName;
                        CocosHelper.getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                // With EXTRA_OUTPUT the camera writes the full image to photoUri. The result
                // Intent is not used for the image; the handler reads the stored URI or file
                // instead.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The result comes back under PHOTO_CAMERA. On a device without any camera
                // feature, the method returns without starting anything or notifying script.
                CocosHelper.getActivity().startActivityForResult(intent, PHOTO_CAMERA);
            }
        }
    }


    //App去设置界面
    public static void showSetting() {
        // Opens this app's system details page. onActivityResult handles no branch for request
        // code 2000, so coming back from settings sends nothing to script.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", CocosHelper.getActivity().getPackageName(), null);
        intent.setData(uri);
        CocosHelper.getActivity().startActivityForResult(intent, 2000);
    }

    //调用拍照
    public static void takePhoto(String type) {
        // "all" skips the permission check here and opens the in-app camera activity, whose result
        // arrives as CAMERA_HT_SHOW.
        if (type.contentEquals("all")) {
            // 打开自定义相机
            showHtCustomCamera();
            return;
        }
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
        };
        List<String> permissionList = new ArrayList<String>();

        // Collects only the permissions not yet granted. For example, if storage is granted but
        // camera is not, the request holds CAMERA alone.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int permissionState = ContextCompat.checkSelfPermission(CocosHelper.getActivity(), permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        int count = permissionList.size();
        // callCamera runs only when all three permissions are already granted. Otherwise the
        // request below is sent and this call ends without opening the camera.
        if (count == 0) {
            callCamera();
        } else {
            int REQUEST_STORAGE = 1002;
            String[] array = permissionList.toArray(new String[permissionList.size()]);
            ActivityCompat.requestPermissions(CocosHelper.getActivity(), array, REQUEST_STORAGE);
        }

    }


    //根据content:///content:///的Uri路径转变成本地路径
    String changeUriToPath(Uri uri) {
        // Returns null for a null URI, on versions before 4.4, for document URIs from any other
        // provider, and for schemes other than content and file.
        String path = null;
        if (uri == null) {
            return null;
        }
        //4.4及以上系统使用这个方法处理图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(CocosHelper.getActivity(), uri)) {
                // 如果是document类型的 uri, 则通过document id来进行处理
                String docId = DocumentsContract.getDocumentId(uri);
                // Media document ids have the form type:id. The part after the colon becomes the
                // selection "_id=<id>", which is matched against the external images table.
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    String id = docId.split(":")[1]; // 解析出数字格式的id
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // Download document ids are parsed as a number and appended to the public
                    // downloads URI. A non-numeric id makes Long.valueOf throw
                    // NumberFormatException.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    path = getImagePath(contentUri, null);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // 如果是 content 类型的 Uri
                path = getImagePath(uri, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // 如果是 file 类型的 Uri,直接获取图片对应的路径
                path = uri.getPath();
            }
        }
        return path;
    }

    /**
     * Returns the DATA column of the first matching row. It returns null when the query gives no
     * cursor or no rows, and it closes the cursor in both cases.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // 通过 Uri 和 selection 来获取真实的图片路径
        Cursor cursor = CocosHelper.getActivity().getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Starts the in-app camera activity with type "all". Its result is handled under
     * CAMERA_HT_SHOW, which calls htCustomCameraCallBack on the game thread.
     */
    private static void showHtCustomCamera() {
        Intent intent = new Intent(CocosHelper.getActivity(), HTCameraActivity.class);
        intent.putExtra("type", "all");
        CocosHelper.getActivity().startActivityForResult(intent, CAMERA_HT_SHOW);
    }

    /**
     * Turns the in-app camera outcome into an onPickPhoto event. On cancel, filePath is null from
     * the caller, so only the type is sent. A video gets a first-frame JPEG as imageUrl and the
     * video path as videoUrl. Any other type sends the file as an image.
     */
    private void htCustomCameraCallBack(boolean success, String type, String filePath) {
        if(!success){
            getInstance().noticeJsbBridgeWrapper("onPickPhoto", "cancel", filePath, null);
        } else if(type.contentEquals("video")){   // 视频
            // 生成封面图片
            String imageName = MD5Util.encodeByMD5("" + System.currentTimeMillis()) + "_first.jpg";
            // The cover name is a hash of the current millisecond time plus "_first.jpg", so
            // covers are named apart from the compressed images.
            String savePath = CocosHelper.getWritablePath() + "/" + imageName;
            if(VideoUtil.saveFirstFrame(filePath, savePath)){
                getInstance().noticeJsbBridgeWrapper("onPickPhoto", "video", savePath, filePath);
            } else {
                // Failure passes empty strings rather than nulls, so both url keys appear in the
                // payload, unlike a cancel.
                getInstance().noticeJsbBridgeWrapper("onPickPhoto", "failed", "", "");
            }
        } else {  // 图片
            getInstance().noticeJsbBridgeWrapper("onPickPhoto", "image", filePath, null);
        }
    }

    // 创建Uri(Android10)
    private static Uri createImageUri() {
        // DISPLAY_NAME is the current millisecond time, and RELATIVE_PATH files the row under
        // Pictures/preventpro. insert returns the new row's content URI, or null when the insert
        // fails, and callCamera then skips the capture.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "" + System.currentTimeMillis());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH,"Pictures/preventpro");
        }
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        return CocosHelper.getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    // 生成图片文件路径(Android9及以下)
    private static File createImageFile() throws IOException {
        // The name follows the pattern year-month-day_hour-minute-second in local time, plus
        // ".jpg".
        String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        imageFileName += ".jpg";
        // 目录：外部存储/Pictures/abc
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "abc");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File imageFile = new File(dir, imageFileName);
        String state = EnvironmentCompat.getStorageState(imageFile);
        // Returns null when the storage holding the file is not mounted, and callCamera treats
        // that as having no target.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        return imageFile;
    }



    //调用相册
    public static void pickImageFromAlbum(String type) {
        // Any other type returns without launching anything or notifying script.
        if (!type.equals("image") && !type.equals("video") && !type.equals("all")) {
            return;
        }
        Log.d("NativeUtils", "pickImageFromAlbum");
        Intent intent = null;
        int REQUEST_CODE = 0;
        if(type.equals("image")) {
            intent = new Intent(Intent.ACTION_PICK,null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            REQUEST_CODE = REQUEST_CODE_PICK_IMAGE;
        } else if(type.equals("video")) {
            intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
            REQUEST_CODE = REQUEST_CODE_PICK_VIDEO;
        } else if(type.equals("all")) {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Image and mp4 types share one string here. onActivityResult later routes the result
            // by the file's extension.
            intent.setType("image/* video/mp4");
            REQUEST_CODE = REQUEST_CODE_PICK_ALL;
        }
        CocosHelper.getActivity().startActivityForResult(intent, REQUEST_CODE);
    }

    // 去打电话
    public static void showCallPhone(String phoneNum) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        Intent intentCall = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phoneNum);
        intentCall.setData(data);
        CocosHelper.getActivity().startActivity(intentCall);
    }

    // 压缩图片
    private Bitmap compressImage(String path, float size) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;//只读边,不读内容
        // This first pass reads only the bounds into outWidth and outHeight, and the bitmap it
        // returns is discarded.
        Bitmap bitmap = BitmapFactory.decodeFile(path, newOpts);

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;

        float n = 0;
        // Landscape example: a 4000x3000 image with size 1000 gives n = 4000 / 1000 = 4, so it
        // decodes at about 1000x750.
        if (w >= h && w > size) {//如果宽度大的话根据宽度固定大小缩放
            n = w / size;
        } else if (w < h && h > size * h / w) {//如果高度高的话根据高度固定大小缩放
            n = h / (size * h / w);
        } else {//如果宽度和高度都小于size根据默认压缩
            n = 1;
        }
        // Guards against a non-positive n, so inSampleSize is never below 1.
        if (n <= 0) {
            n = 1;
        }
        // The cast truncates the fraction; for example, 2.7 becomes a sample size of 2.
        newOpts.inSampleSize = (int) n;
        newOpts.inPurgeable = true;
        newOpts.inInputShareable = true;
        // Returns null when the file cannot be decoded, and saveMyBitmap reports that as false.
        bitmap = BitmapFactory.decodeFile(path, newOpts);
        return bitmap;
    }

    /**
     * Each reporting branch sends onPickPhoto through noticeJsbBridgeWrapper inside a game-thread
     * task. The album branches decode and save inside that task, while PHOTO_CAMERA compresses on
     * the calling thread and only posts the result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("NativeUtils", "onActivityResult");
        // Only RESULT_OK is handled, except for the custom camera, whose cancel is told to script.
        if(resultCode == Activity.RESULT_OK || requestCode == CAMERA_HT_SHOW) {
            // 相册
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                if(data == null){
                    Log.e("NativeUtils", "onActivityResult REQUEST_CODE_PICK_IMAGE data is null");
                    return;
                }
                Log.d("NativeUtils", "onActivityResult REQUEST_CODE_PICK_IMAGE");
                final String imagePath = changeUriToPath(data.getData());
                Log.d("NativeUtils", imagePath);

                // 压缩后的图片存放的位置
                String imageName = MD5Util.encodeByMD5("" + System.currentTimeMillis()) + ".jpg";
                // Each output name is a hash of the current millisecond time, so each pick writes
                // a new file in the writable path.
                final String savePath = CocosHelper.getWritablePath() + "/" + imageName;
                // When decoding or saving failed, script gets "cancel" as from the mixed album.
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This 1000-pixel target is turned into an integer sample factor by
                            // compressImage, so the result is not exactly 1000 pixels.
                            float size = 1000;
                            Bitmap bmp = compressImage(imagePath, size);
                            if (saveMyBitmap(savePath, bmp)) {
                                getInstance().noticeJsbBridgeWrapper("onPickPhoto", "image", savePath, null);
                                return;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        getInstance().noticeJsbBridgeWrapper("onPickPhoto", "cancel", null, null);
                    }
                });
            }else if (requestCode == REQUEST_CODE_PICK_VIDEO) { // 视频
                Log.d("NativeUtils", "onActivityResult REQUEST_CODE_PICK_VIDEO");
                // A picked video is answered as from the mixed album.
                onActivityResult(REQUEST_CODE_PICK_ALL, resultCode, data);
            } else if (requestCode == REQUEST_CODE_PICK_ALL) {  // 相册
                if(data == null){
                    Log.e("NativeUtils", "onActivityResult REQUEST_CODE_PICK_ALL data is null");
                    return;
                }
                Log.d("NativeUtils", "onActivityResult REQUEST_CODE_PICK_ALL");
                final String sourcePath = changeUriToPath(data.getData());
                Log.d("NativeUtils", sourcePath);

                // 压缩后的图片存放的位置
                String imageName = MD5Util.encodeByMD5("" + System.currentTimeMillis()) + ".jpg";
                // A video is recognized only by a case-insensitive ".mp4" ending on the resolved
                // path. Any other file, including other video formats, takes the image path.
                final boolean isVideo = sourcePath.toLowerCase().endsWith(".mp4");
                if(isVideo) {
                    imageName = MD5Util.encodeByMD5("" + System.currentTimeMillis()) + ".mp4";
                }
                final String savePath = CocosHelper.getWritablePath() + "/" + imageName;
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(!isVideo) {  // 图片
                                float size = 1000;
                                Bitmap bmp = compressImage(sourcePath, size);
                                if (saveMyBitmap(savePath, bmp)) {
                                    getInstance().noticeJsbBridgeWrapper("onPickPhoto", "image", savePath, null);
                                    return;
                                }
                            } else { // 视频
                                // The duration is in milliseconds, so 300000 is five minutes. An
                                // unreadable duration comes back as 0 and passes the check.
                                long time = getVideoFileDuration(sourcePath);
                                if(time > 300000) {   //  5分钟
                                    // A too-long video shows a toast on the UI thread after a
                                    // one-second countdown and then returns early, so script gets
                                    // no onPickPhoto event at all.
                                    CocosHelper.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new CountDownTimer(1000, 1000) {
                                                @Override
                                                public void onTick(long l) {
                                                }
                                                @Override
                                                public void onFinish() {
                                                    Toast.makeText(CocosHelper.getActivity(), "不支持超过5分钟的视频上传", Toast.LENGTH_LONG).show();
                                                }
                                            }.start();
                                        }
                                    });
                                    return;
                                }
                                // 生成封面图片
                                String imageName = MD5Util.encodeByMD5("" + System.currentTimeMillis()) + "_first.jpg";
                                String savePath = CocosHelper.getWritablePath() + "/" + imageName;
                                // The cover path goes out as imageUrl and the original video path
                                // as videoUrl; the video file itself stays where it was.
                                if(VideoUtil.saveFirstFrame(sourcePath, savePath)){
                                    getInstance().noticeJsbBridgeWrapper("onPickPhoto", "video", savePath, sourcePath);
                                    return;
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after an exception, or when no image or first frame could be saved.
                        // Both urls are null, so the payload holds only the type.
                        getInstance().noticeJsbBridgeWrapper("onPickPhoto", "cancel", null, null);
                    }
                });
            } else if(requestCode == PHOTO_CAMERA) {    // 拍照上传
                Log.d("NativeUtils", "onActivityResult PHOTO_CAMERA");
                // 压缩后的图片存放的位置
                String imageName = MD5Util.encodeByMD5("" + System.currentTimeMillis()) + ".jpg";
                final String savePath = CocosHelper.getWritablePath() + "/" + imageName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later the camera wrote into a MediaStore row, so its file
                    // path is looked up from the DATA column. When that or the compression fails,
                    // script still gets type "image", but with an empty path.
                    final String s = changeUriToPath(mCameraUri);
                    if (s == null) {
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                getInstance().noticeJsbBridgeWrapper("onPickPhoto", "image", "", null);
                            }
                        });
                        return;
                    }

                    //保存压缩后的图片
                    float size = 1000;
                    Bitmap bmp = compressImage(s, size);
                    final boolean saved = saveMyBitmap(savePath, bmp);

                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("onPickPhoto", "返回path = " + savePath);
                            getInstance().noticeJsbBridgeWrapper("onPickPhoto", "image", saved ? savePath : "", null);
                        }
                    });
                } else {
                    float size = 1000;
                    // The file path comes from the pre-10 branch of callCamera. As on Android 10,
                    // a failed decode or save sends an empty path instead of "cancel".
                    Bitmap bmp = compressImage(cameraFileName, size);
                    final boolean saved = saveMyBitmap(savePath, bmp);

                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("onPickPhoto", "返回path = " + savePath);
                            getInstance().noticeJsbBridgeWrapper("onPickPhoto", "image", saved ? savePath : "", null);
                        }
                    });
                }
            } else if (CAMERA_HT_SHOW == requestCode) {
                // On RESULT_OK it reads the "type" and "filepath" extras. On RESULT_CANCELED it
                // shows a toast and reports cancel. Any other result code sends nothing.
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        if(resultCode == Activity.RESULT_OK) {
                            String type = data.getStringExtra("type");
                            String filePath = data.getStringExtra("filepath");
                            getInstance().htCustomCameraCallBack(true, type, filePath);
                        }else if(resultCode == Activity.RESULT_CANCELED) {
                            Toast.makeText(CocosHelper.getActivity(), "取消拍照", Toast.LENGTH_LONG).show();
                            getInstance().htCustomCameraCallBack(false, null, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports "true" or "false" as onSaveImageToAlbum on the game thread. Without
     * WRITE_EXTERNAL_STORAGE it reports false without trying.
     */
    public static void saveImageToAlbum(final String path, final String name){
        if (ContextCompat.checkSelfPermission(CocosHelper.getActivity(),  Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("onSaveImageToAlbum", "false");
                }
            });
            return;
        }
        // Only FileNotFoundException from insertImage is caught and reported as false. Any other
        // exception reaches the caller and sends no event.
        try {
            // 把文件插入到系统图库
            MediaStore.Images.Media.insertImage(CocosHelper.getActivity().getContentResolver(), path, name, "");
            // 通知图库更新
            // A plain file path parses to a URI with no scheme.
            Uri uri = Uri.parse(path);
            CocosHelper.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("onSaveImageToAlbum", "true");
                }
            });
        } catch(FileNotFoundException e) {
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("onSaveImageToAlbum", "false");
                }
            });
        }
    }

    //保存图片到手机中
    /**
     * Returns whether the bitmap was written to savePath as a JPEG.
     */
    private boolean saveMyBitmap(String savePath, Bitmap bitmap) {
        File file = null;
        FileOutputStream fos = null;
        // A null bitmap, as compressImage returns for an undecodable file, counts as failure
        // before any file is created.
        if (bitmap == null) {
            Log.d("NativeUtils", "mBitmap");
            return false;
        }

        Log.d("NativeUtils", "save my bitmap:" + savePath);
        file = new File(savePath);

        // If the file already exists, createNewFile returns false, which is ignored; the output
        // stream then truncates the file and overwrites it.
        try {
            // 创建文件
            file.createNewFile();
            // 用来写数据到文件的文件输出流
            fos = new FileOutputStream(file);
            //压缩bitmap到指定文件输出流中
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            //刷新文件输出流 将数据写出到文件中
            fos.flush();
            // Returns whether compression succeeded, and the finally block still closes the
            // stream. An IOException while creating or writing the file gives false.
            return compressed;
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            if (fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 上传文件到oss Android
     */
    public static void uploadFileToOSS(String path) {
        String uploadResult;
        Log.d("NativeUtils", "uploadFile " + path);
        File file = new File(path);

        // The remote key is this fixed folder plus the local file name, so /a/b/pic.jpg becomes
        // math-learning-record/pic.jpg.
        String dir = "math-learning-record/";
        String name = file.getName();
        String remotePath = dir + name;
        Log.d("NativeUtils", "remotePath " + remotePath);
        // The upload call runs on the calling thread, and its string result is passed to script
        // unchanged. A null result sends no event.
        uploadResult = UploadHelper.uploadImage(CocosHelper.getActivity(), remotePath, path);
        Log.d("NativeUtils", "uploadResult " + uploadResult);
        if (uploadResult != null) {
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("onUploadFileToOSS", uploadResult);
                }
            });
        }
    }

    //返回取得视频文件的时长
    private long getVideoFileDuration (String path) {
        // Any failure, such as a bad path, missing metadata or a non-numeric value, leaves the
        // duration at 0. Release is tried in every case, and errors from it are ignored too.
        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ex) {

        }
        try {
            mmr.release();
        } catch (Exception ex) {

        }
        return duration;
    }

    /**
     * Builds the payload from type plus only the urls that are not null; empty strings are kept.
     * For example, ("failed", "", "") gives {"type":"failed","imageUrl":"","videoUrl":""}.
     */
    private void noticeJsbBridgeWrapper(String eventName, String type, String imageUrl, String videoUrl) {
        JSONObject result = new JSONObject();
        try {
            result.put("type", type);
            if (imageUrl != null) {
                result.put("imageUrl", imageUrl);
            }
            if (videoUrl != null) {
                result.put("videoUrl", videoUrl);
            }
            String payload = result.toString();
            // Runs on the caller's thread, and each call in this class is made from a game-thread
            // task. If building or dispatching throws, the exception is swallowed and script gets
            // no event.
            JsbBridgeWrapper.getInstance().dispatchEventToScript(eventName, payload);
        } catch (Exception e) {

        }
    }
}
