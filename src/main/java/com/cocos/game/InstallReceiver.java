/*
 * Downloads an APK through the system DownloadManager into the public Downloads folder under the
 * fixed name hetago.apk, and installs it when the download finishes. downloadApk queues the
 * request and starts a timer that polls the download every 100 ms and forwards the byte counts to
 * script through the activity given to setAppActivity. When the completion broadcast reaches
 * onReceive, installApk opens the package installer on that file. State is shared in static
 * fields, so setAppActivity must be called before progress can be reported. If the file is missing
 * at completion, the download restarts from the saved context and URL.
 */
package com.cocos.game;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class InstallReceiver extends BroadcastReceiver {
    private static DownloadManager downloadManager;
    private static long lastDownloadId;
    private static Timer sProgressTimer;
    private static Context sContext;
    private static CocosActivity sAppActivity;
    public static final Uri CONTENT_URI = Uri.parse("content://download");
    private static String sApkUrl = "";

    static public void downloadApk(Context context, String url) throws PackageManager.NameNotFoundException {
        {
            // Saved so installApk can restart the same download from a broadcast, which only gets
            // its own Context.
            sContext = context;
            sApkUrl = url;
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String apkPath = path+ "/hetago.apk";
            // Clears any earlier copy so the file installApk later finds at this path is the one
            // from this download.
            FileUtil.deleteFile(apkPath);
            Log.d("DOWNLOAD",apkPath+" == "+ FileUtil.isFileExists(apkPath));

            Uri uri = Uri.parse(url);
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // 设置允许使用的网络类型，这里是移动网络和wifi都可以
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            request.setAllowedOverRoaming(true);

            // The type comes from the URL's extension and can be null when the extension is
            // unknown.
            String mimeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            request.setMimeType(mimeString);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle("download...");
            request.setVisibleInDownloadsUi(true);

//sdcard的目录下的download文件夹，必须设置
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "hetago.apk");

            //将下载请求加入下载队列，加入下载队列后会给该任务返回一个long型的id，
            //通过该id可以取消任务，重启任务、获取下载的文件等等
            lastDownloadId = downloadManager.enqueue(request);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(lastDownloadId);
            // Each call makes a new timer and overwrites the field; installApk cancels the current
            // one before it starts another download.
            sProgressTimer = new Timer();
            TimerTask progressTask = new TimerTask() {
                public void run() {
                    Cursor cursor = null;
                    try {
                        cursor = downloadManager.query(query);
                        // The cursor is empty if the download id is no longer known to
                        // DownloadManager, and then nothing is reported.
                        if (cursor != null && cursor.moveToFirst()) {
                            final long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            final long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            callOnGlThread(totalSize, bytesSoFar);

                            // The total size is -1 until the server reports it, so a check of 0 >=
                            // -1 would pass; requiring bytesSoFar > 0 keeps polling until data
                            // arrives, e.g. 2048 of 2048 bytes stops the timer.
                            if (bytesSoFar >= totalSize && bytesSoFar > 0) {

                                sProgressTimer.cancel();
                            }
                        }
                    } catch (Exception e) {
                        // Errors only get logged and the timer keeps running, including a null
                        // sAppActivity when setAppActivity was never called.
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            };
            // Runs the first poll at once and then every 100 ms on the timer's own thread.
            sProgressTimer.schedule(progressTask, 0, 100);
        }
        ;
    }

    /**
     * Builds a script call from the two numbers, e.g. onAndroidDownloadApk(1048576,524288), and
     * evaluates it on the activity's UI thread, not on the timer thread.
     */
    private static void callOnGlThread(long totalBytes, long curBytes){
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString("onAndroidDownloadApk("+totalBytes+","+curBytes+")");
            }
        });
    }

    /**
     * Checks for the expected file first. If it is absent, it stops polling and queues the same
     * URL again, and the next completion broadcast calls it again. Otherwise it starts the system
     * installer for the file.
     */
    private void installApk(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String apkPath = path+ "/hetago.apk";
            boolean isExist = FileUtil.isFileExists(apkPath);
            Log.d("DOWNLOAD", apkPath+" == "+ isExist);
            if(!isExist){
                sProgressTimer.cancel();
                downloadApk(sContext, sApkUrl);
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(context, "com.garvabex.xhtxy.file_provider", new File(apkPath));//在AndroidManifest中的android:authorities值
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the context here is not an Activity.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void setAppActivity(CocosActivity activity) {
        sAppActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DOWNLOAD", intent.getAction());
        // Every download-complete broadcast starts the install path, whatever its download id, not
        // just lastDownloadId.
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            installApk(context);
        }
    }
}
