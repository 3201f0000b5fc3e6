/*
 * Completion handler for one asynchronous OSS put, holding that upload's local path, client,
 * object key and script callback name. Each outcome first drops the path's entry from
 * UploadHelper.gDicUploadMap and then schedules work on the game thread. On success a
 * PresignUrlTask reports the public URL; on failure an empty string goes to the same callback.
 */
package com.cocos.game;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cocos.lib.CocosHelper;

class UploadCallback implements OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    final String localFilePath;
    final OSS ossClient;
    final String objectKey;
    final String callbackName;
    UploadCallback(String path, OSS client, String key, String name) {
        localFilePath = path;
        ossClient = client;
        objectKey = key;
        callbackName = name;
    }

    @Override
    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
        // The finished task can no longer be cancelled, so its map entry is dropped before the URL
        // is built.
        UploadHelper.gDicUploadMap.remove(localFilePath);
        PresignUrlTask task = new PresignUrlTask(this);
        CocosHelper.runOnGameThread(task);
    }

    @Override
    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
        // A failed upload reports "" rather than null, so script code can test for an empty URL.
        UploadHelper.gDicUploadMap.remove(localFilePath);
        if (clientException != null) {
            clientException.printStackTrace();
        }
        // 如果拦截到失败 传递空url回去
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                JSInterfaceUtil.executeJSScript(AppActivity.getAppActivity(), callbackName, "");
            }
        });
    }
}
