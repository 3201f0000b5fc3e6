/*
 * Shared definitions for audio playback: event and action strings, a playback status enum, and the
 * callback interfaces that link the service to HTAudioPlayHelper.
 */
package com.cocos.game.htaudio;

import android.content.Context;

/**
 * 语音播放的时候的常量定义。
 */
public class HTAudioConst
{

    /**
     * These strings travel as the "type" field of the JSON sent to HTAudioCallback; in background,
     * PREV, PLAY, PAUSE and NEXT are also matched against notification actions.
     */
    public final static String PREV = "prev";
    public final static String PAUSE = "pause";
    public final static String PLAY = "play";
    public final static String NEXT = "next";
    public final static String CLOSE = "close";
    public final static String PROGRESS = "progress";
    public final static String PLAY_COMPLETE = "playend";
    public final static String PLAY_FAIL = "playfail";
    public final static String TIMEOUT = "timeout";
    public final static String REFRESH_INFO = "refresh_info";
    public final static String LOAD_SUCCESS = "loadscuess";
    public final static String LOAD_FAIL = "loadfail";

    /**
     * 语音播放状态定义。
     */
    public enum ePlayStatus
    {
        NONE,
        LOADING,
        LOADED,
        PLAYING,
        PAUSE,
        PLAY_END
    }

    /** 播放Service回调 */
    public interface HTAudioServiceCallback
    {
        void onStatusChange(ePlayStatus status);

        void onNotificationControl(String action);

        void onLoadAudioCallBack(boolean isSuccess);

        /**
         * HTAudioPlayHelper's implementation always returns true.
         */
        boolean onHTAudioError(int what, String des);

        Context getAudioContext();
    }

    /** 加载回调 */
    public interface HTAudioCallback
    {
        public void onCallBack(String jsonmsg);
    }



}
