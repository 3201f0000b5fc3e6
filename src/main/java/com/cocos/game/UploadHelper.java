/*
 * Uploads local files to an OSS bucket, either blocking the caller (upload, uploadFileToOSS,
 * uploadImage) or asynchronously (uploadFileToOSSAsync). Results go to script callbacks by name.
 * Each upload builds a fresh client from Config's credentials and endpoint. Async tasks are
 * tracked in gDicUploadMap by local path so they can be cancelled, and UploadCallback removes the
 * entry when the upload ends. Progress is posted as JSON on the game thread.
 */
package com.cocos.game;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cocos.lib.CocosHelper;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadHelper {

    /**
     * Bucket used for every put and for the presigned URL built later in PresignUrlTask.
     */
    static final String bucketName = "math-thinking";

    /**
     * Keyed by local file path. A second async upload of the same path replaces the first entry,
     * leaving only the newer task cancellable.
     */
    static Map<String, OSSAsyncTask> gDicUploadMap = new HashMap<>();

    /**
     * Year then month with no separator, six digits in all, used as a folder level in image keys.
     */
    private static String getDateString() {
        return DateFormat.format("yyyyMM", new Date()).toString();
    }

    private static OSS getOSSClient(Context context) {
        /**
         * 获取 OSS 对象
         */
        ClientConfiguration conf = new ClientConfiguration();
        // 1000 * 30 gives 30000 ms for both the connect and socket timeouts. It also allows up to
        // 10 concurrent requests and 3 retries per request.
        conf.setConnectionTimeout(1000 * 30);
        conf.setSocketTimeout(1000 * 30);
        conf.setMaxConcurrentRequest(10);
        conf.setMaxErrorRetry(3);
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(Config.OSS_ACCESS_ID, Config.OSS_ACCESS_KEY);
        return new OSSClient(context, Config.OSS_ENDPOINT, credentialProvider, conf);
    }

    /**
     * The key is built from the file's MD5, so identical bytes uploaded in the same month map to
     * the same key.
     */
    private static String getObjectImageKey(String localFilePath) {
        // 计算上传文件md5
        File file = new File(localFilePath);
        String md5 = MD5Util.getFileMD5ToString(file);
        return String.format("math-learning-record/%s/%s.jpg", getDateString(), md5);
    }

    /**
     * 指定的context下上传文件到oss，返回url，此函数为同步上传
     */
    private static String upload(Context context, String objectKey, String localFilePath) {

        // Blocks the calling thread through both the put and the URL signing. Any exception is
        // printed and turned into a null return, which callers treat as failure.
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, localFilePath);

        try {
            OSS oss = getOSSClient(context);
            // 上传
            oss.putObject(put);
            // 拿到公开链接
            String url = oss.presignPublicObjectURL(bucketName, objectKey);

            Log.d("OSS", url);

            return url;

        } catch (Exception e) {

            e.printStackTrace();

            return null;
        }

    }

    /**
     * A null or unknown path does nothing. A known path's task is cancelled if it is non-null, and
     * its entry is removed either way.
     */
    public static void cancelUploadFileToOSSAsync(String localFilePath) {
        if (localFilePath == null) {
            return;
        }
        if (gDicUploadMap.containsKey(localFilePath)) {
            OSSAsyncTask task = gDicUploadMap.get(localFilePath);
            if (task != null) {
                Log.d("tekken", "cancelUploadFileToOSSAsync:" + localFilePath);
                task.cancel();
            }
            gDicUploadMap.remove(localFilePath);
        }
    }

    /**
     * A missing file returns without any callback. A failed upload still calls back, with a null
     * url, and an empty callbackName skips the callback entirely.
     */
    public static void uploadFileToOSS(String objectKey, String localFilePath, final String callbackName) {
        File file = new File(localFilePath);
        if (!file.exists()) {
            return;
        }
        AppActivity appActivity = AppActivity.getAppActivity();
        String url = upload(appActivity, objectKey, localFilePath);
        if (url != null) {
            Log.d("OSS", "上传成功");
            Log.d("OSS", "localFilePath：" + localFilePath);
            Log.d("OSS", "url：" + url);
        } else {
            Log.d("OSS", "上传失败");
        }
        if (callbackName.isEmpty()) {
            return;
        }
        JSInterfaceUtil.executeJSScript(appActivity, callbackName, url);
    }

    /**
     * Returns as soon as the put is queued, and a missing file produces no callback. Both progress
     * and the final result reach script on the game thread.
     */
    public static void uploadFileToOSSAsync(final String objectKey, final String localFilePath, final String callbackName) {
        File file = new File(localFilePath);
        if (!file.exists()) {
            return;
        }
        AppActivity appActivity = AppActivity.getAppActivity();
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, localFilePath);
        try {
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // Progress goes to callbackName with "Progress" appended; for example,
                    // onUpload becomes onUploadProgress. Any JSON or script error is swallowed.
                    Log.d("tekken", "currentSize: " + currentSize + " totalSize: " + totalSize + " file:" + localFilePath);
                    // {'bytesSent':1234, 'totalBytes':34567}
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("bytesSent", currentSize);
                                json.put("totalBytes", totalSize);

                                AppActivity appActivity = AppActivity.getAppActivity();
                                JSInterfaceUtil.executeJSScript(appActivity, callbackName + "Progress", json.toString());
                            } catch (Exception ignored) {
                            }
                        }
                    });

                }
            });
            OSS oss = getOSSClient(appActivity);
            // The callback receives this same client, so PresignUrlTask signs the URL with it
            // after success.
            OSSAsyncTask<PutObjectResult> task = oss.asyncPutObject(put, new UploadCallback(localFilePath, oss, objectKey, callbackName));

            // Stored by path so that cancelUploadFileToOSSAsync can find and cancel it.
            gDicUploadMap.put(localFilePath, task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public synchronous wrapper for callers that supply their own context and want the URL, or
     * null, returned instead of a callback.
     */
    public static String uploadImage(Context context, String objectKey, String localFilePath) {
        return upload(context, objectKey, localFilePath);
    }
}
