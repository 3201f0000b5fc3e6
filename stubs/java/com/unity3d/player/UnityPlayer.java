/*
 * Stand-in for Unity's UnityPlayer (the Unity engine and its renderer are not rebuilt here): a
 * FrameLayout holding a GL SurfaceView in the private field mGlView, made by the private
 * CreateGlView(). Each lifecycle call and each message sent to Unity is logged under the tag
 * "UnityPlayer".
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";
    private final IUnityPlayerLifecycleEvents mLifecycleEvents;
    private SurfaceView mGlView;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        mLifecycleEvents = lifecycleEvents;
        mGlView = CreateGlView();
        addView(mGlView);
    }

    private SurfaceView CreateGlView() {
        return new SurfaceView(getContext());
    }

    /**
     * Only logs in this stub; Unity's UnitySendMessage delivers the message to the named method of
     * the named GameObject in the scene.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void resume() { Log.d(TAG, "resume"); }
    public void pause() { Log.d(TAG, "pause"); }
    public void newIntent(Intent intent) { Log.d(TAG, "newIntent"); }
    public void windowFocusChanged(boolean hasFocus) { Log.d(TAG, "windowFocusChanged " + hasFocus); }
    public void configurationChanged(Configuration newConfig) { Log.d(TAG, "configurationChanged"); }
    public void lowMemory() { Log.d(TAG, "lowMemory"); }

    public void destroy() {
        Log.d(TAG, "destroy");
        mLifecycleEvents.onUnityPlayerUnloaded();
    }

    /**
     * Always false in this stub, so the event reaches nothing; Unity's injectEvent passes the
     * event to the player.
     */
    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
