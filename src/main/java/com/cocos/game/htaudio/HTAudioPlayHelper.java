/*
 * Singleton front end for a bound HTAudioService: instance methods forward playback calls once the
 * binding started by initHelper has delivered the service, and do nothing before that. Static
 * entry points post their work onto the main looper; play, currentTime and duration also wait on a
 * CountDownLatch for the result, except in background, where they call straight through. Service
 * events come back through the registered HTAudioServiceCallback into _dispatchCallback, which in
 * foreground sends them as JSON to HTAudioCallback and in background acts on them itself, stepping
 * through the album stored by playAlbum. Album entries without a "url" are resolved by an HTTP
 * request before they play.
 */
package com.cocos.game.htaudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于语音播放的帮助类，进行播放控制调用。
 *
 */
public class HTAudioPlayHelper
{
    /**
     * Receives the HTTP body, or null when the request failed; AsyncTask delivers it on the main
     * thread.
     */
    private interface ResponseListener{
        void onResponse(String result);
    }

    /**
     * Receives the chapter's raw unitData string and its resolved url, or null for both on any
     * failure.
     */
    private interface ChapterCallback{
        void onChapter(String chapter, String url);
    }
    /**
     * Position of the playing entry in the album "list" array; -1 means none, and next or previous
     * then plays nothing.
     */
    private static int msCurPlayIdx = -1;
    private static JSONObject msAlbumAllInfo = null;
    /**
     * Raw unitData of the last chapter fetched from the server, sent as "chapter" in the refresh
     * info.
     */
    private static String msCurBackChapterInfo = null;
    /**
     * The one running countdown; startTimeCount cancels any previous one before replacing it.
     */
    private static CountDownTimer mCountDown = null;
    /**
     * Set when the countdown ends in background, and reported once as "timeout" on return to
     * foreground.
     */
    private static boolean mIsCountDownEndInBack = false;

    /**
     * Chooses whether events go to mCallBack or are handled here, and whether the static getters
     * wait on the main thread.
     */
    private boolean mIsBackground = false;
    private Context mContext = null;
    private HTAudioService mAudioService;
    private HTAudioConst.HTAudioCallback mCallBack;
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            HTAudioService.LocalBinder binder = (HTAudioService.LocalBinder) service;
            mAudioService = binder.getService();
            // Registered on every connection; it translates service events into the message
            // strings that _dispatchCallback handles.
            mAudioService.initCallBack(new HTAudioConst.HTAudioServiceCallback()
            {
                @Override
                public void onStatusChange(HTAudioConst.ePlayStatus status)
                {
                    // Only the end of playback is passed on; other status changes are dropped.
                    if (status == HTAudioConst.ePlayStatus.PLAY_END)
                    {
                        _dispatchCallback(HTAudioConst.PLAY_COMPLETE, null);
                    }
                }

                @Override
                public void onNotificationControl(String action)
                {
                    _dispatchCallback(action, null);
                }

                @Override
                public void onLoadAudioCallBack(boolean isSuccess)
                {
                    _dispatchCallback(isSuccess ? HTAudioConst.LOAD_SUCCESS : HTAudioConst.LOAD_FAIL, null);
                }

                @Override
                public Context getAudioContext()
                {
                    return mContext;
                }

                @Override
                public boolean onHTAudioError(int what, String des)
                {
                    _dispatchCallback(HTAudioConst.PLAY_FAIL, null);
                    return true;
                }
            });
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Cleared so that isHadService turns false and playback calls do nothing until a new
            // connection.
            mAudioService = null;
        }
    };

    private static HTAudioPlayHelper mInstance = null;
    public static HTAudioPlayHelper getInstace()
    {
        // Created lazily on first use; the static entry points use this instance.
        if (mInstance == null)
        {
            mInstance = new HTAudioPlayHelper();
        }
        return mInstance;
    }

    /**
     * 设置语音当前应用的Context
     *
     * @param ctx 当前的Application Activity 的 Context。
     */
    public void initHelper(Context ctx, HTAudioConst.HTAudioCallback callback)
    {
        mContext = ctx;
        mCallBack = callback;

        // Binding is asynchronous: mAudioService is set only when onServiceConnected runs, so
        // calls made before then are ignored. BIND_AUTO_CREATE starts the service if it is not
        // running.
        Intent intent = new Intent(ctx, HTAudioService.class);
        ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 销毁整个语音服务。
     */
    public void destory()
    {
        // Unbinds only when a context was set. Clearing mAudioService makes all later playback
        // calls no-ops until initHelper binds again.
        if (mContext != null && connection != null)
        {
            mContext.unbindService(connection);
        }
        mContext = null;
        mAudioService = null;
    }

    /**
     * 判断是否拥有语音服务。
     *
     * @return boolean true:拥有语音播放服务，false:没有语音播放服务。
     */
    public boolean isHadService()
    {
        return mAudioService == null ? false : true;
    }

    /**
     * 播放一个地址语音。
     *
     * @param url 语音地址。
     * @param albumName 专辑名称
     * @param audioName 语音名称
     * @param extJson rawdata信息
     */
    public void playAudioUrl(String url, String albumName, String audioName, String extJson)
    {
        if (!isHadService())
        {
            return;
        }
        System.out.println("tekken:playAudioUrl:" + url);
        mAudioService.playAudioUrl(url, albumName, audioName, extJson);
    }

    /**
     * 让当前处于暂停状态的音频继续播放。
     *
     * @return boolean true:允许播放，false:无法播放。
     */
    public boolean playAudio()
    {
        if (!isHadService())
        {
            return false;
        }
        return mAudioService.playAudio();
    }

    /** 暂停当前正播放的声音。 */
    public void pauseAudio()
    {
        if (!isHadService())
        {
            return;
        }

        mAudioService.pauseAudio();
    }

    /** 停止当前播放的声音。 */
    public void stopAudio()
    {
        if (!isHadService())
        {
            return;
        }
        // Clearing the index first means that a later next or previous in background has no
        // position to step from.
        msCurPlayIdx = -1;
        mAudioService.stopAudio();
    }

    /**
     * 设置当前的时间。
     *
     * @param currentTime
     */
    public void setAudioCurrentTime(float currentTime)
    {
        if (!isHadService())
        {
            return;
        }
        mAudioService.setCurrentTime(currentTime);
    }

    /**
     * 当前语音播放时间。
     *
     * @return float 当前语音播放时间。
     */
    public float audioCurrentTime()
    {
        if (!isHadService())
        {
            return 0;
        }
        return mAudioService.currentTime();
    }

    /**
     * 当前语音时间长度。
     *
     * @return float 当前语音播放时间长度。
     */
    public float audioDuration()
    {
        if (!isHadService())
        {
            return 0;
        }
        return mAudioService.duration();
    }

    /**
     * 切换前后台的调用，用于在前后台时对语音的播放，和UI更新的控制显示。
     *
     * @param isbackground true：进入后台 false:回到前台。
     */
    public void changeIsBackground(boolean isbackground)
    {
        // Repeated calls with the same state do nothing, so one refresh is sent for each return to
        // foreground.
        if (mIsBackground == isbackground)
        {
            return;
        }

        mIsBackground = isbackground;
        if (!isHadService())
        {
            // Without a service there is no playback to report, so a pending timeout flag is
            // dropped.
            mIsCountDownEndInBack = false;
            return;
        }

        // mIsBackground is already false here, so _dispatchCallback forwards this to mCallBack
        // instead of handling it. The payload looks like
        // {"idx":2,"duration":…,"time":…,"isPlaying":true,"totalTime":…,"timeout":false}, with
        // "chapter" added when one was fetched.
        if (!mIsBackground)
        {
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("idx", msCurPlayIdx);
                obj.put("duration", audioDuration());
                obj.put("time", audioCurrentTime());
                obj.put("isPlaying", mAudioService.isPlaying());
                obj.put("totalTime", mAudioService.duration());
                if(msCurBackChapterInfo != null){
                    obj.put("chapter", msCurBackChapterInfo);
                }
                obj.put("timeout", mIsCountDownEndInBack);
                // Cleared after being read, so each timeout is reported at most once.
                mIsCountDownEndInBack = false;
                _dispatchCallback(HTAudioConst.REFRESH_INFO, obj);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * 播放一个专题内的第idx个语音。
     *
     * @param albumInfoJson 专题专辑的json字符串。
     * @param idx 播放的第几个语音。
     */
    public static void playAlbum(final String albumInfoJson, final int idx)
    {
        // Null or empty input leaves the stored album untouched.
        if (albumInfoJson == null || albumInfoJson.contentEquals(""))
        {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    msAlbumAllInfo = new JSONObject(albumInfoJson);
                    // A direction of 0 plays entry idx itself; a parse error is only logged, and
                    // nothing plays.
                    _playByAlbumAudioByIndex(idx, 0);
                }
                catch (Exception e)
                {
                    Log.d("HTAudioPlayHelper", e.toString());
                }
            }
        });

    }

    /**
     * 播放指定地址的语音。
     *
     * @param url 当前需要播放的音频网络地址。
     */
    public static void playUrl(final String url, final String albumName, final String audioName, final String extJson)
    {
        System.out.println("tekken:playUrl:" + url);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                getInstace().playAudioUrl(url, albumName, audioName, extJson);
            }
        });
    }

    /**
     * 继续播放一个语音。
     *
     * @return boolean true:开始播放。
     */
    public static boolean play()
    {
        // In background, the service is called on the current thread; otherwise the call runs on
        // the main looper while this thread waits on the latch.
        if (getInstace().mIsBackground)
        {
            return getInstace().playAudio();
        }

        final boolean retValue[] = new boolean[1];
        // If the wait is interrupted, this initial value is returned, so play reports true;
        // currentTime and duration return 0 in the same case.
        retValue[0] = true;

        final CountDownLatch thSignal = new CountDownLatch(1);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                retValue[0] = getInstace().playAudio();
                thSignal.countDown();
            }
        });
        try
        {
            thSignal.await();
        }
        catch (Exception e)
        {
        }

        return retValue[0];
    }

    /** 暂停播放语音 */
    public static void pause()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                getInstace().pauseAudio();
            }
        });
    }

    /** 停止播放语音 */
    public static void stop()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                getInstace().stopAudio();
            }
        });
    }

    /**
     * 设置播放的时间。
     *
     * @param time 播放的时间。
     */
    public static void setCurrentTime(final float time)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                getInstace().setAudioCurrentTime(time);
            }
        });
    }

    /**
     * 获取语音播放的当前时间。
     *
     * @return 语音播放的当前时间。
     */
    public static float currentTime()
    {
        if (getInstace().mIsBackground)
        {
            return getInstace().audioCurrentTime();
        }

        final float retValue[] = new float[1];
        retValue[0] = 0;

        final CountDownLatch thSignal = new CountDownLatch(1);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                retValue[0] = getInstace().audioCurrentTime();
                thSignal.countDown();
            }
        });
        try
        {
            thSignal.await();
        }
        catch (Exception e)
        {
        }

        return retValue[0];
    }

    /**
     * 获取当前播放语音的时间长度。
     *
     * @return 语音的时间长度。
     */
    public static float duration()
    {
        if (getInstace().mIsBackground)
        {
            return getInstace().audioDuration();
        }

        final float retValue[] = new float[1];
        retValue[0] = 0;

        final CountDownLatch thSignal = new CountDownLatch(1);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                retValue[0] = getInstace().audioDuration();
                thSignal.countDown();
            }
        });
        try
        {
            thSignal.await();
        }
        catch (Exception e)
        {
        }

        return retValue[0];
    }

    /**
     * 开始当前的类型的限时播放。
     *
     * @param time 语音播放啦时间。
     */
    public static void startTimeCount(final int time)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(mCountDown != null){
                    mCountDown.cancel();
                }
                // Seconds become milliseconds, so 300 gives a 300000 ms timer; the one-second
                // ticks do nothing, and only the finish matters.
                mCountDown = new CountDownTimer(time * 1000, 1000)
                {
                    @Override
                    public void onTick(long time)
                    {
                    }

                    @Override
                    public void onFinish()
                    {
                        // Cleared before dispatch; TIMEOUT then reaches mCallBack in foreground,
                        // or sets mIsCountDownEndInBack in background.
                        mCountDown = null;
                        getInstace()._dispatchCallback(HTAudioConst.TIMEOUT, null);
                    }
                }.start();
            }
        });
    }

    /** 停止当先的倒计时播放。 */
    public static void stopTimeCount()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Cancelling here means no TIMEOUT is dispatched for this countdown.
                if (mCountDown != null)
                {
                    mCountDown.cancel();
                    mCountDown = null;
                }
            }
        });
    }

    /** 私有的用于回调转发的工具方法。 */
    private void _dispatchCallback(String message, JSONObject addObj)
    {
        // In background, events are acted on here, and any message not listed, such as PROGRESS or
        // CLOSE, is dropped.
        if (mIsBackground)
        {
            switch (message)
            {
                case HTAudioConst.PREV:
                    // Previous: the index is read and reset, then the entry before it plays,
                    // wrapping from 0 to the last entry.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int idx = msCurPlayIdx;
                            msCurPlayIdx = -1;
                            _playByAlbumAudioByIndex(idx, -1);
                        }
                    });
                    break;
                case HTAudioConst.PLAY:
                case HTAudioConst.LOAD_SUCCESS:
                    // A finished load starts playback at once; in background, play() calls the
                    // service directly, without the latch.
                    play();
                    break;
                case HTAudioConst.PAUSE:
                    pause();
                    break;
                case HTAudioConst.NEXT:
                // Next and end of track both step forward, wrapping from the last entry to 0, so
                // an album loops in background.
                case HTAudioConst.PLAY_COMPLETE:
                    Handler mainHandler2 = new Handler(Looper.getMainLooper());
                    mainHandler2.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int idx = msCurPlayIdx;
                            msCurPlayIdx = -1;
                            _playByAlbumAudioByIndex(idx, 1);
                        }
                    });
                    break;
                case HTAudioConst.PLAY_FAIL:
                    stop();
                    break;
                case HTAudioConst.LOAD_FAIL:
                    // Clearing the index stops a later next or previous from stepping.
                    msCurPlayIdx = -1;
                    break;
                case HTAudioConst.TIMEOUT:
                    mIsCountDownEndInBack = true;
                    break;
            }
            return;
        }
        else
        {
            try
            {
                // Foreground events go out as JSON, for example {"type":"next"} or
                // {"type":"refresh_info","info":{…}}; nothing is sent when mCallBack is null, and
                // JSON errors are ignored.
                JSONObject obj = new JSONObject();
                obj.put("type", message);
                if (addObj != null)
                {
                    obj.put("info", addObj);
                }
                if (mCallBack != null)
                {
                    mCallBack.onCallBack(obj.toString());
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    /**
     * Plays the album entry at idx + dir, where dir is -1, 0 or 1, wrapping at both ends; idx must
     * be a valid index into "list", or the index is cleared and nothing plays. Entries with a
     * "url" play at once; others are resolved through getChapterFromServer and play later on the
     * main looper.
     */
    private static void _playByAlbumAudioByIndex(int idx, int dir)
    {
        if (msAlbumAllInfo == null || idx < 0)
        {
            msCurPlayIdx = -1;
            return;
        }
        try
        {
            // org.json's getJSONArray throws when "list" is missing or not an array; the catch
            // below logs it, and the index ends at -1.
            JSONArray list = msAlbumAllInfo.getJSONArray("list");
            if(list == null || idx >= list.length() || list.length() <= 0){
                msCurPlayIdx = -1;
                return;
            }
            // With 3 entries, idx 2 and dir 1 give 3, which wraps to 0; idx 0 and dir -1 give -1,
            // which wraps to 2.
            idx = idx + dir;
            if(idx < 0){
                idx = list.length() - 1;
            }else if(idx >= list.length()){
                idx = 0;
            }

            JSONObject info = list.getJSONObject(idx);
            if(info.has("url")){
                // A direct entry also needs "title" and "album"; without them, playback is stopped
                // and the index cleared.
                if ((!info.has("title")) || (!info.has("url")) || (!info.has("album")))
                {
                    stop();
                    msCurPlayIdx = -1;
                    return;
                }
                msCurPlayIdx = idx;
                String title = info.getString("title");
                String albumName = info.getString("album");
                String url = info.getString("url");
                getInstace().playAudioUrl(url, albumName, title, null);
                return;
            }else{
                // Without a "request" string this stays null, and getChapterFromServer then
                // reports failure at once, which stops playback.
                String request = null;
                try{
                    request = info.getString("request");
                }catch (Exception e){}
                // Cleared before the fetch so that a refresh during loading does not report the
                // previous chapter.
                msCurBackChapterInfo = null;
                final int chapterIndex = idx;
                final JSONObject chapter = info;
                getInstace().getChapterFromServer(request, new ChapterCallback()
                {
                    @Override
                    public void onChapter(final String chapterInfo,final String url)
                    {
                        // Any failure stops playback; the index is left at -1 by the end of the
                        // outer method.
                        if(chapterInfo == null || url == null || chapterInfo.isEmpty() || url.isEmpty()){
                            stop();
                            return;
                        }
                        if ((!chapter.has("title")) || (!chapter.has("album")))
                        {
                            stop();
                            return;
                        }
                        try{
                            final String albumName = chapter.getString("album");
                            final String title = chapter.getString("title");
                            Handler alertHandler = new Handler(Looper.getMainLooper());
                            alertHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The chapter info and the index are set only here, when
                                    // playback of the resolved url starts.
                                    msCurBackChapterInfo = chapterInfo;
                                    msCurPlayIdx = chapterIndex;
                                    System.out.println("tekken::_playByAlbumAudioByIndex:6666:" + url);
                                    getInstace().playAudioUrl(url, albumName, title, null);
                                }
                            });
                            return;
                        }catch (Exception e){}
                        stop();
                    }
                });
            }
        } catch (Exception e)
        {
            Log.d("HTAudioPlayHelper", e.toString());
        }

        // Reached after the request branch and after any exception; in the request branch, a
        // successful fetch sets the index again later.
        msCurPlayIdx = -1;
        return;
    }

    /**
     * Fetches the request URL in a ChapterRequestTask and expects
     * {"errCode":0,"data":{"unitData":…}}, where unitData is itself JSON text holding "parts",
     * each with "chapters" whose "item" may carry "videoUrl". Each failure reaches the callback as
     * (null, null), and a null or empty request is answered at once on the calling thread.
     */
    private void getChapterFromServer(String request, final ChapterCallback callback){
        if((request == null) || request.isEmpty()){
            if(callback != null)
                callback.onChapter(null, null);
            return;
        }
        ChapterRequestTask task = new ChapterRequestTask(new ResponseListener()
        {
            @Override
            public void onResponse(String result)
            {
                if(result == null){
                    if(callback != null){
                        callback.onChapter(null, null);
                    }
                    return;
                }
                try{
                    JSONObject obj = new JSONObject(result);
                    // errCode must be present and equal to 0, and data must be present.
                    if(!obj.has("errCode") || obj.getInt("errCode") != 0 || !obj.has("data")){
                        if(callback != null){
                            callback.onChapter(null, null);
                        }
                        return;
                    }
                    JSONObject data = obj.getJSONObject("data");
                    if(data == null || !data.has("unitData")){
                        if(callback != null){
                            callback.onChapter(null, null);
                        }
                        return;
                    }
                    // unitData is read as a string and parsed again; the unparsed string is what
                    // the callback receives.
                    String unitData = data.getString("unitData");
                    JSONObject unit = new JSONObject(unitData);
                    if(!unit.has("parts")){
                        if(callback != null){
                            callback.onChapter(null, null);
                        }
                        return;
                    }
                    JSONArray parts =  unit.getJSONArray("parts");
                    int partCount = parts.length();
                    if(partCount <= 0){
                        if(callback != null){
                            callback.onChapter(null, null);
                        }
                        return;
                    }
                    String url = null;
                    // Every part and chapter is scanned, and a later videoUrl overwrites an
                    // earlier one, so with chapters carrying u1 then u2 the result is u2.
                    for(int i=0; i < partCount; i+=1){
                        JSONObject entry = parts.getJSONObject(i);
                        if(!entry.has("chapters")){
                            continue;
                        }
                        JSONArray chapters = entry.getJSONArray("chapters");
                        int chapterCount = chapters.length();
                        if(chapterCount <= 0){
                            continue;
                        }
                        for(int j = 0; j < chapterCount; j+= 1){
                            entry = chapters.getJSONObject(j);
                            if(!entry.has("item")){
                                continue;
                            }
                            JSONObject item = entry.getJSONObject("item");
                            if(item.has("videoUrl")){
                                url = item.getString("videoUrl");
                            }
                        }
                    }
                    if(url == null || url.isEmpty()){
                        if(callback != null){
                            callback.onChapter(null, null);
                        }
                        return;
                    }
                    if(callback != null)
                        callback.onChapter(unitData, url);
                    return;
                }catch (Exception e){
                    // answered once, below
                }
                // Reached only when parsing threw, so malformed JSON also ends as (null, null).
                if(callback != null){
                    callback.onChapter(null, null);
                }
            }
        });

        task.execute(request);
    }

    /**
     * doInBackground runs the GET on a worker thread, and onPostExecute hands the body to the
     * listener on the main thread.
     */
    private class ChapterRequestTask extends AsyncTask<String, Void, String>
    {
        private ResponseListener listener = null;

        public ChapterRequestTask(ResponseListener listener){
            this.listener = listener;
        }
        @Override
        protected String doInBackground(String... params)
        {
            String url = params[0];
            String result = null;
            BufferedReader br = null;
            HttpURLConnection connection = null;
            try{
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                // Connect waits up to 10 s and read up to 12 s; a timeout throws and leaves the
                // result null.
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(12 * 1000);
                // Error statuses make getInputStream throw, so those also give null.
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer bufferStr = new StringBuffer();
                String buf = null;
                while (true){
                    buf = br.readLine();
                    if(buf == null){
                        break;
                    }
                    // Lines are joined without separators; the caller only parses the text as
                    // JSON.
                    bufferStr.append(buf);
                }
                br.close();
                result = bufferStr.toString();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                // Disconnect runs on success and failure alike.
                if(connection != null){
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if(listener != null){
                listener.onResponse(result);
            }
        }
    }

}
