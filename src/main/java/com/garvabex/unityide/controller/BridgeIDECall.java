/*
 * Static bridge through which the game engine reaches native app code. It shares three pieces of
 * state: the current activity, set by the hosting activity; an IIDECallNativeInterface
 * implementation that does the app-side work; and a photo browser controller. Most event
 * notifications are posted to the activity's UI thread and dropped when no implementation is
 * registered. Requests that return data answer through the Callback objects, reporting false with
 * an empty string or null when nothing is registered. The remaining helpers read storage and
 * memory sizes directly from the system.
 */
package com.garvabex.unityide.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.garvabex.unityide.tools.MemoryInfos;
import com.garvabex.unityide.unitycall.CallbackBool;
import com.garvabex.unityide.unitycall.CallbackDouble;
import com.garvabex.unityide.unitycall.CallbackInteger;
import com.garvabex.unityide.unitycall.CallbackObject;
import com.garvabex.unityide.unitycall.CallbackString;

import java.io.File;

/**原生管理和游戏引擎管理的交互逻辑类*/

public class BridgeIDECall {

    /**
     * Used both to post work to the UI thread and to reach system services; it must be set before
     * an implementation is registered, because the posting methods check only ideCallNative and
     * then call through this field.
     */
    private static Activity context = null;
    /**
     * Null until setIdeCallNative is called; every forwarding method tests it first, so the engine
     * can run without an app-side implementation.
     */
    private static IIDECallNativeInterface ideCallNative;

    /**设置当前Activity*/
    public static void setContext(Activity ctx) {
        context = ctx;
    }

    /**
     * Managed by the hosting activity, which creates it in onStart when absent and clears it in
     * onDestroy.
     */
    private static IPhotoBrowserController photoBrowser;

    public static IIDECallNativeInterface getIdeCallNative() {
        return ideCallNative;
    }
    public static void setIdeCallNative(IIDECallNativeInterface mIdeCallNative){ ideCallNative = mIdeCallNative; }
    public static void setPhotoBrowser(IPhotoBrowserController pb) {
        photoBrowser = pb;
    }
    public static IPhotoBrowserController getPhotoBrowser() {
        return photoBrowser;
    }

    public static void openPhotoBrowser(int type, int index, CallbackObject callback) {
        IPhotoBrowserController pb = getPhotoBrowser();
        // With no browser registered the callback still fires, with false and a null object, so
        // the engine is never left waiting.
        if (pb == null) {
            callback.CallFuncObject(false, null);
        } else {
            pb.openPhotoBrowser(type, index, callback);
        }
    }

    /**程序准备完毕*/
    public static void nativeInitFinished(final CallbackBool callbackBool)
    {
        //在主线程运行
        if(ideCallNative!= null){

            // Posting means isInitFinished runs later on the main thread, and the callback is
            // answered from there rather than before this method returns.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.isInitFinished(callbackBool);
                }
            });

        }else{
            // Without an implementation there is nothing to wait for, so initialisation is
            // reported as finished at once.
            callbackBool.CallFuncBool(true);
        }
    }

    /**发送截屏*/
    public static void onSendCapScreen(final byte[] jpgBytes){

        if(ideCallNative!= null){

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onSendCapScreen(jpgBytes);
                }
            });

        }
    }
    /**显示或隐藏IM*/
    public static void onShowIM(final boolean isShow){

        if(ideCallNative!= null){

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onShowIM(isShow);
                }
            });

        }
    }

    /**获取材料保存路径*/
    public static void getMaterialsBasePath(CallbackString callback) {
        // 获取素材存储路径
        if(ideCallNative != null){
            // Unlike the event methods, this call and getChapterAndUserInfos run the
            // implementation synchronously on the caller's thread and pass its return value
            // straight to the callback with true.
            String tmp = ideCallNative.getMaterialsBasePath();
            callback.CallFuncString(true, tmp);
        }else {
            callback.CallFuncString(false, "");
        }
    }

    /**保存草稿，传入一串文件流，返回json*/
    public static void saveDraft(byte[] cgsData, CallbackString callback) {
        // 保存草稿
        if(ideCallNative == null){
            callback.CallFuncString(false, "");
        }else {
            // The callback is handed over, so the implementation decides when and on which thread
            // the save result is delivered.
            ideCallNative.saveDraft(cgsData,callback);
        }
    }

    /**上交作业*/
    public static void saveHomework(byte[] cgsData,String scene ,CallbackString callback, CallbackDouble progress) {
        // 上交作业
        if(ideCallNative == null){
            callback.CallFuncString(false, "");
        }else {
            // The progress callback is passed through untouched for the implementation to report
            // progress as a double.
            ideCallNative.saveHomework(cgsData,scene,callback,progress);
        }
    }

    /**保存轻量级草稿*/
    public static void saveLightDraft(String draft, CallbackString callback) {
        // 保存草稿
        if(ideCallNative == null){
                callback.CallFuncString(false, "");
        }else
        ideCallNative.saveLightDraft(draft, callback);
    }

    /**
     * 保存快照
     */
    public static void saveSnapshot(byte[] cgsData,CallbackString callback){
        // 保存快照
        if(ideCallNative == null){
            callback.CallFuncString(false, "");
        }else
            ideCallNative.saveSnapshot(cgsData, callback);
    }

    /**获取用户信息和课程信息, json格式*/
    public static void getChapterAndUserInfos(CallbackString callback) {
        // 获取用户信息和课程信息, json格式
        if(ideCallNative == null){
            callback.CallFuncString(false, "");
        }else
        {
            String tmp=ideCallNative.getChapterAndUserInfos();
            callback.CallFuncString(true, tmp);
        }
    }

    /**每闯下一关调这个方法*/
    public static void onChapterComplete() {
        // 每闯下一关调这个方法
        if(ideCallNative != null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onChapterComplete();
                }
            });
        }
    }


    public static void onLoadChapterComplete() {
        // 关卡已加载
        if(ideCallNative != null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onLoadChapterComplete();
                }
            });
        }
    }

    /**首帧渲染完成*/
    public static void onFirstFrameRendered() {
        // The two "Loading" log lines mark when this call arrives and when the posted work
        // actually runs on the UI thread.
        Log.d("Loading", "Loading Animation remove step 5");
        if(ideCallNative != null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Loading", "Loading Animation remove step 6");
                    ideCallNative.onFirstFrameRendered();
                }
            });
        }
    }

    /**退出课堂*/
    public static void quitClassroom() {
        // 退出课堂
        if(ideCallNative != null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.quitClassRoom();
                }
            });
        }
    }


    /**关卡第一次通关面板，点击冒险的下一关按钮, 第几次点击*/
    public static void onStageBtnClickTimes(int times) {
        // 关卡第一次通关面板，点击冒险的下一关按钮, 第几次点击
        if(ideCallNative != null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onStageBtnClickTimes(times);
                }
            });
        }
    }

    /**显示引导图*/
    public static void onShowPrompt() {
        // 显示引导图
        if(ideCallNative != null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onShowPrompt();
                }
            });
        }
    }

    /**关卡第一次通关面板，底部代码回顾按钮，点击查看所有任务查看回顾*/
    public static void onShowAllTaskView() {
        // 关卡第一次通关面板，底部代码回顾按钮，点击查看所有任务查看回顾
        if(ideCallNative != null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onShowAllTaskView();
                }
            });
        }
    }

    /** 再次挑战*/
    public static void redoIDE() {
        // 再次挑战
        if(ideCallNative != null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.redoIde();
                }
            });
        }
    }

    /**不跳关，a第一次通关卡，弹出对话框，b欲跳转，选择确定*/
    public static void sureToJumpChapter() {
        // 不跳关，a第一次通关卡，弹出对话框，b欲跳转，选择确定
        if(ideCallNative != null){
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.sureToJumpChapter();
                }
            });
        }
    }

    /**行为埋点*/
    public static void onDataCollection(String eventName, String bundleId, String extra) {
        // 埋点时调用
        if(ideCallNative != null){
            // Analytics events are forwarded on the caller's thread, not posted, and are dropped
            // when no implementation is registered.
            ideCallNative.onDataCollection(eventName, bundleId, extra);
        }
    }

    /**获取剩余存储空间*/
    public static long getFreeStrorageSize() {
        // Returns -1 when external storage is unavailable, so callers must treat negative values
        // as unknown rather than as zero bytes.
        StatFs statFs = getStatFs();
        if (statFs == null) {
            return -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBytes();
        } else {
            // Before API 18 the size comes from block counts; casting to long before multiplying
            // avoids int overflow, e.g. 2,000,000 blocks of 4096 bytes gives 8,192,000,000, far
            // beyond the int range.
            return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        }
    }

    /**获取总存储大小*/
    public static long getTotalStorageSize() {
        StatFs statFs = getStatFs();
        if (statFs == null) {
            return -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getTotalBytes();
        } else {
            return (long) statFs.getBlockCount() * statFs.getBlockSize();
        }

    }

    /**获取手机总运行内存*/
    public static long getTotalMemorySize(){
        // Returns 0 rather than -1 when no activity is registered, such as after onDestroy.
        if(context ==null){
            return 0;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the MemoryInfo in place; totalMem is the device's total RAM in
        // bytes.
        am.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /**获取手机剩余运行内存*/
    public static long getAvailableMemorySize(){

        if(context ==null){
            return 0;
       }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**获取手机使用内存*/
    public static void getUsedMemorySize(final CallbackInteger callbackInteger){

            /**获取使用内存大小比较耗时。必须在非UI线程执行*/
        AsyncTask asyncTask = new AsyncTask() {
            // The callback is invoked on this worker thread, so receivers that touch UI must
            // switch threads themselves.
            @Override
            protected Long doInBackground(Object[] params) {

                long usedSize = MemoryInfos.UsedMemorySize(context);
                callbackInteger.CallFuncInteger(true,usedSize);
                return usedSize;

            }

        };
        // execute starts the task and returns at once; the caller gets the result only through the
        // callback.
        asyncTask.execute();

    }


    /**
     * Only the primary external storage is measured; any exception from the state check or the
     * StatFs constructor is printed and turned into a null result.
     */
    public static StatFs getStatFs() {
        StatFs stat = null;
        try {
            // Any state other than mounted, including mounted read-only, leaves stat null.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File path = Environment.getExternalStorageDirectory();
                stat = new StatFs(path.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stat;
    }
}
