/*
 * Once an upload has succeeded, builds the uploaded object's public URL from the callback's client
 * and key, then passes it to the named script callback.
 */
package com.cocos.game;

import android.util.Log;

class PresignUrlTask implements Runnable {
    final UploadCallback callback;

    PresignUrlTask(UploadCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        String url = callback.ossClient.presignPublicObjectURL(UploadHelper.bucketName, callback.objectKey);
        Log.d("OSS", url);

        JSInterfaceUtil.executeJSScript(AppActivity.getAppActivity(), callback.callbackName, url);
    }
}
