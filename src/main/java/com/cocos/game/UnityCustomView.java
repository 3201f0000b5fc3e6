/*
 * Embeds a Unity player in a caller-supplied FrameLayout and forwards lifecycle, focus, memory and
 * input events to it. startUnity first writes the launch argument to a preferences file. It then
 * either creates the player and runs a timed pause/resume cycle, or re-attaches the existing
 * player and sends it a restart message. setOldActivityBack detaches and pauses the player and
 * clears mIsShow, which gates most lifecycle forwarding. The player's private GL surface view is
 * reached by reflection and is removed or recreated when switching between the two views.
 */
package com.cocos.game;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UnityCustomView implements IUnityPlayerLifecycleEvents {
    /**
     * Created by the first startUnity and reused afterwards. Most forwarders below dereference it
     * without a null check, so they must only run after startUnity.
     */
    protected UnityPlayer mUnityPlayer;

    protected FrameLayout mOldFrame;
    protected Context mContext;

    // 标记unity 界面状态
    protected boolean mIsShow = false;

    private String _TAG = "UnityCustomView";

    /**
     * A null argument is stored as an empty string. commit writes synchronously, so the value is
     * saved before the player is created or restarted.
     */
    private void setStartParam(Context context, String content) {
        if(content == null){
            content = "";
        }
        Log.d(_TAG, "setUnityStartParam:" + content);
        String PREFS_NAME = "com.garvabex.xhtxy.v2.playerprefs";

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String REQ_KEY = "HTLiveSDKLaunchArgs";
        editor.putString(REQ_KEY, content);
        editor.commit();
    }

    /**
     * mIsShow is set first so that the delayed lifecycle calls below are not dropped by their
     * mIsShow guards.
     */
    protected void startUnity(FrameLayout unityContainer, Context context, String cmdStr) {
        mContext = context;
        mIsShow = true;

        Log.d("AppActivity", "hetaolive_startLive");
        setStartParam(context, cmdStr);

        // First-start path: the player fills the container with MATCH_PARENT in both directions
        // and takes focus.
        if (mUnityPlayer == null) {
            mUnityPlayer = new UnityPlayer(context, this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            mOldFrame = unityContainer;
            Log.d(_TAG, unityContainer == null ? "unityContainer is null!!" : "unityContainer is exist!!");
            unityContainer.addView(mUnityPlayer, lp);
            mUnityPlayer.requestFocus();

            SurfaceView surfaceView = getSurfaceView();
            if (surfaceView != null) {
                // Puts the GL surface on top of the window so it shows over the host's content.
                surfaceView.setZOrderOnTop(true);
            }

            // 模拟暂停、恢复操作
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 500 ms after start on the calling thread's looper. Each call passes
                    // through its mIsShow guard, so it becomes a no-op if setOldActivityBack ran
                    // first.
                    onPause();
                    onStop();
                    onWindowFocusChanged(false);
                }
            }, 500);


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs at 1000 ms, after the 500 ms pause, to resume the player, give it focus
                    // and pass it a null configuration.
                    onResume();

                    onWindowFocusChanged(true);
                    onConfigurationChanged(null);
                }
            }, 1000);
        } else {
            // Re-entry path. setOldActivityBack removed the player from its parent, so it is added
            // back with default layout params; then its GL view is recreated and it is resumed.
            unityContainer.addView(mUnityPlayer);
            setSurfaceViewStatus(true);
            if (mUnityPlayer != null) {
                mUnityPlayer.resume();
            }
            // Only a reused player gets the Restart message, sent to the Launcher object with an
            // empty argument.
            UnityPlayer.UnitySendMessage("Launcher", "Restart", "");
        }
    }

    /**
     * Must follow startUnity, because getParent is called on the player without a guard. The GL
     * view is removed and the player paused before it is detached, and mIsShow is cleared last so
     * later lifecycle calls stop reaching it.
     */
    public void setOldActivityBack() {
        Log.d(_TAG, "setOldActivityBack:");
        // 切换回原生界面
        setSurfaceViewStatus(false);

        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
        }

        ViewGroup parent = (ViewGroup) mUnityPlayer.getParent();
        if (parent != null) {
            parent.removeView(mUnityPlayer);
        }
        mIsShow = false;
    }

    /**
     * Returns the argument unchanged. It is protected so a subclass can rewrite it.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    // Quit Unity
    protected void onDestroy() {
        Log.d(_TAG, "onDestroy");
        mUnityPlayer.destroy();
    }

    /**
     * Only ACTION_MULTIPLE events are injected into the player. Every other key event returns
     * false, leaving it to the caller.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return false;
    }

    /**
     * Tracks whether the GL view is attached. It starts true, matching a newly created player that
     * already has its view, so setSurfaceViewStatus(true) right after creation does nothing.
     */
    private boolean currTopState = true;

    /**
     * Reads the player's private mGlView field by reflection. It returns null if there is no
     * player or the field can't be read.
     */
    protected SurfaceView getSurfaceView() {
        try {
            if (mUnityPlayer == null) return null;
            Field field = mUnityPlayer.getClass().getDeclaredField("mGlView");
            field.setAccessible(true);
            return (SurfaceView) field.get(mUnityPlayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns early when there is no player or the requested state already matches, so repeated
     * calls never add or remove the view twice. true creates a view through the private
     * CreateGlView, puts it on top, stores it in mGlView and adds it to the player. false removes
     * the current view and nulls the field.
     */
    protected void setSurfaceViewStatus(boolean currTopValue) {
        try {
            if (mUnityPlayer == null) return;

            if (currTopState == currTopValue) return;

            // 获取 mGlView
            Field field = mUnityPlayer.getClass().getDeclaredField("mGlView");
            field.setAccessible(true);
            if (currTopValue) {
                // 创建 glview
                Method method = mUnityPlayer.getClass().getDeclaredMethod("CreateGlView");
                method.setAccessible(true);
                SurfaceView glView = (SurfaceView) method.invoke(mUnityPlayer);
                // 添加
                if (glView != null) {
                    glView.setZOrderOnTop(true);
                    field.set(mUnityPlayer, glView);

                    mUnityPlayer.addView(glView);

                    Log.d(_TAG, "===>切换unityPlayer:添加成功");
                }
            } else {
                SurfaceView glView = (SurfaceView) field.get(mUnityPlayer);
                // remove
                if (glView != null) {
                    mUnityPlayer.removeView(glView);
                    field.set(mUnityPlayer, null);

                    Log.d(_TAG, "===>切换unityPlayer:移除成功");
                }
            }
            // Reached even when the view was null; only a thrown exception skips it and leaves the
            // old state.
            currTopState = currTopValue;
            Log.d(_TAG, "===>切换unityPlayer:" + currTopValue);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(_TAG, "===>切换unityPlayer:Exception=" + e.getMessage());
        }
    }

    @Override
    public void onUnityPlayerQuitted() {
    }

    @Override
    public void onUnityPlayerUnloaded() {
    }


    /**
     * Not gated by mIsShow, so the intent reaches the player even while it is hidden.
     */
    protected void onNewIntent(Intent intent) {
        Log.d(_TAG, "onStop");
        mUnityPlayer.newIntent(intent);
    }

    /**
     * onStart and onResume both resume the player, and onStop and onPause both pause it. Each
     * returns early while the player is hidden.
     */
    protected void onStart() {
        Log.d(_TAG, "onStart");
        if (!mIsShow) return;

        mUnityPlayer.resume();
    }


    protected void onResume() {
        Log.d(_TAG, "onResume");
        if (!mIsShow) return;


        mUnityPlayer.resume();
    }

    protected void onStop() {
        Log.d(_TAG, "onStop");
        if (!mIsShow) return;

        mUnityPlayer.pause();
    }

    protected void onPause() {
        Log.d(_TAG, "onPause");
        if (!mIsShow) return;

        mUnityPlayer.pause();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(_TAG, "onWindowFocusChanged:" + hasFocus);
        if (!mIsShow) return;

        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(_TAG, "onConfigurationChanged");
        if (!mIsShow) return;

        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onLowMemory() {
        if (!mIsShow) return;
        mUnityPlayer.lowMemory();
    }

    /**
     * Only TRIM_MEMORY_RUNNING_CRITICAL reaches the player, and unlike onLowMemory there is no
     * mIsShow check.
     */
    public void onTrimMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    /**
     * These input forwarders ignore mIsShow and return injectEvent's result as the handled flag.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
}
