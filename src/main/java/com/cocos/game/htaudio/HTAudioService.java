/*
 * Runs an ExoPlayer audio player inside an Android Service. Clients bind through LocalBinder and
 * drive it with playAudioUrl, playAudio, pauseAudio, stopAudio and seek calls. Loading is
 * asynchronous: playAudioUrl stores the track details and prepares a progressive source, then the
 * player listener reports success or failure to the registered callback. playAudio refuses to
 * start until that load has cleared mIsLoadingAudio. The callback set through initCallBack
 * receives status changes, load results and notification button actions, and it also supplies the
 * Context used for toasts and the night-mode check, so it must be set before any load. A custom
 * RemoteViews notification is rebuilt by updateNotificationShow and refreshed every minute while
 * it is shown.
 */
package com.cocos.game.htaudio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.garvabex.xhtxy.R;

import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class HTAudioService extends Service {

    /**
     * Background timer that refreshes the notification while it is shown; cancelled in onDestroy.
     */
    private Timer mUpdateTimer = null;
    /**
     * The same id is used by notify and cancel, so each update replaces the one notification
     * instead of adding another.
     */
    private int NOTIFICATION_ID = 1;
    /**
     * Set by updateNotificationShow and cleared by closeNotification; the timer refreshes only
     * while it is true.
     */
    private boolean mIsNotificationShow = false;
    private SimpleExoPlayer mPlayer;
    private DataSource.Factory dataSourceFactory;
    /**
     * Last status passed to changePlayStatus; the IDLE branch of the listener reads it to tell
     * dropped playback from playback that never started.
     */
    private HTAudioConst.ePlayStatus eCurStatus = HTAudioConst.ePlayStatus.NONE;
    private HTAudioReceiver mAudioReceiver;

    /**
     * Static, so shared by every instance; built in onCreate, and its custom content view is
     * mRemoteViews, so edits to those views appear on the next build().
     */
    private static NotificationCompat.Builder mNotification;
    private static RemoteViews mRemoteViews;
    /**
     * Stays null until createNotificationChannel runs; updateNotificationShow and
     * closeNotification do nothing while it is null.
     */
    private static NotificationManager mNotiManager;
    private HTAudioConst.HTAudioServiceCallback mCallBack;
    /**
     * True from playAudioUrl until the listener sees READY, IDLE or a source error; while true,
     * playAudio returns false.
     */
    private boolean mIsLoadingAudio = false;
    /**
     * Null means nothing is loaded; it is cleared again whenever a load fails.
     */
    private String mStrUrl = null;
    private String mStrTitle = null;
    private String mStrAlbumTitle = null;
    private String mStrAlbumPic = null;

    public HTAudioService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MusicPlayer", "Music Player", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
        //初始化播放器
        mPlayer = new SimpleExoPlayer.Builder(this).build();
        // Factory that playAudioUrl uses to build each progressive source; the user agent is sent
        // with HTTP requests.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "示例应用"));
        // The listener must be attached before any prepare so that the load result is not missed.
        _initPlayerEvent();

        // The views must exist before initNotification, because the builder captures mRemoteViews
        // as its content view.
        initRemoteViews();
        initNotification();
        registerMusicReceiver();

        mUpdateTimer = new Timer();
        // First run after 60 s, then every 60 s; each tick only posts work to the main thread,
        // where the notification state is touched.
        mUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        /**
                         * 每次轮询，通知栏显示时刷新一次通知栏
                         */
                        if (mIsNotificationShow) {
                            updateNotificationShow();
                        }
                    }
                });  //该方法确保在主线程中运行
            }
        }, 60000, 60000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the player makes the later calls that check it (playAudio, stopAudio,
        // pauseAudio, setCurrentTime, isPlaying) return early.
        mPlayer.release();
        mPlayer = null;
        mUpdateTimer.cancel();
        if (mAudioReceiver != null) {
            unregisterReceiver(mAudioReceiver);
        }
        closeNotification();
        stopForeground(true);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("audiodev:::onStartCommand");
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which this method ignores.
        return START_STICKY;
    }


    /**
     * Returns false when the player is released, nothing is loaded, or a load is still pending.
     * For example, a call made right after playAudioUrl but before onLoadAudioCallBack(true)
     * returns false.
     */
    public boolean playAudio() {
        if (mPlayer == null) {
            return false;
        }
        if (mStrUrl == null || mIsLoadingAudio) {
            return false;
        }
        mPlayer.play();
        changePlayStatus(HTAudioConst.ePlayStatus.PLAYING);
        updateNotificationShow();
        return true;
    }

    /**
     * Does not start playback; it only prepares the source. The track details are replaced at
     * once, even if the load later fails, and the result arrives in the listener.
     */
    public void playAudioUrl(String strUrl, String albumTitle, String title, String albumPic) {
        mStrUrl = strUrl;
        mStrTitle = title;
        mStrAlbumTitle = albumTitle;
        mStrAlbumPic = albumPic;
        mIsLoadingAudio = true;
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(strUrl));
        mPlayer.prepare(mediaSource);
        System.out.println("audiodev:playAudioUrl:111111:" + strUrl);
    }

    /**
     * Status is set to NONE first, so a later IDLE state is not reported as an error. The update
     * followed by close leaves no notification posted and mIsNotificationShow false.
     */
    public void stopAudio() {
        if (mPlayer == null) {
            return;
        }
        changePlayStatus(HTAudioConst.ePlayStatus.NONE);
        mPlayer.pause();
        updateNotificationShow();
        closeNotification();
    }

    /**
     * Acts only when the player is actually playing; otherwise no status change reaches the
     * callback.
     */
    public void pauseAudio() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            changePlayStatus(HTAudioConst.ePlayStatus.PAUSE);
            updateNotificationShow();
            closeNotification();
        }
    }

    public float duration() {
        // Milliseconds to seconds, e.g. 185000 ms gives 185.0; 0 while the length is unknown.
        return mPlayer.getDuration() == C.TIME_UNSET ? 0 : mPlayer.getDuration() / 1000.0f;
    }

    public float currentTime() {
        // Milliseconds to seconds, e.g. 2500 ms gives 2.5.
        return mPlayer.getCurrentPosition() / 1000.0f;
    }

    public void setCurrentTime(float currentTime) {
        if (mPlayer == null) {
            return;
        }
        // Seconds to milliseconds, truncated, e.g. 12.3456 s seeks to 12345 ms.
        mPlayer.seekTo((long) (currentTime * 1000));
    }


    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void initCallBack(HTAudioConst.HTAudioServiceCallback call) {
        mCallBack = call;
    }

    /**
     * Every status change goes through here, so the callback always sees the value just stored in
     * eCurStatus.
     */
    void changePlayStatus(HTAudioConst.ePlayStatus status) {
        eCurStatus = status;
        if (mCallBack != null) {
            mCallBack.onStatusChange(status);
        }
    }

    /**
     * The callback decides through its return value whether a toast is shown. The toast also needs
     * a non-null context and a non-empty message. Code 1 comes from dropped playback and code 0
     * from source errors.
     */
    void onShowError(int errCode, String strMsg) {
        if (mCallBack == null) {
            return;
        }
        boolean showToast = mCallBack.onHTAudioError(errCode, strMsg);
        if (showToast) {
            Context context = mCallBack.getAudioContext();
            if (context != null) {
                if (strMsg != null && !strMsg.isEmpty()) {
                    Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void _initPlayerEvent() {
        mPlayer.addListener(new Player.EventListener() {


            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                /**
                 * Common player states:
                 * Idle - no mediasource, error state, or stopped state
                 * Buffering - media is being loading
                 * Ready - the player is ready
                 * Ended - the player has finished
                 * */
                System.out.println("audiodev:onPlayerStateChanged:" + playbackState);
                // playWhenReady is ignored; only the playback state drives these branches.
                switch (playbackState) {
                    case Player.STATE_ENDED:
                        changePlayStatus(HTAudioConst.ePlayStatus.PLAY_END);
                        break;
                    // Buffering needs no action; the load result waits for READY or IDLE.
                    case Player.STATE_BUFFERING:
                        break;
                    // IDLE during a pending load means the load failed. Otherwise, if playback had
                    // progressed past NONE, e.g. status PLAYING, the track is stopped and error 1
                    // is raised. stopAudio resets the status to NONE, so a repeated IDLE does not
                    // report again.
                    case Player.STATE_IDLE:
                        boolean err = false;
                        if (mIsLoadingAudio) {
                            mIsLoadingAudio = false;
                            mStrUrl = null;
                            err = true;
                        }
                        if (err) {
                            mCallBack.onLoadAudioCallBack(false);
                        } else {
                            if (eCurStatus != HTAudioConst.ePlayStatus.LOADING && eCurStatus != HTAudioConst.ePlayStatus.NONE) {
                                stopAudio();
                                onShowError(1, "出错了！");
                            }

                        }
                        break;
                    // Success is reported once per load; later READY states, such as after a seek,
                    // find the flag already cleared.
                    case Player.STATE_READY:
                        if (mIsLoadingAudio) {
                            mIsLoadingAudio = false;
                            mCallBack.onLoadAudioCallBack(true);
                        }
                        break;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                System.out.println("audiodev:onPlayerError:" + error.type + "   " + error.getMessage());
                // Only source errors are handled; other error types are only logged.
                // getSourceException is valid only for this type.
                if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                    if (mIsLoadingAudio) {
                        // Resets status to NONE and forgets the URL so a failed load leaves
                        // nothing playable. The error comes before the IDLE state, so the failed
                        // load is reported here.
                        stopAudio();
                        mIsLoadingAudio = false;
                        mStrUrl = null;
                        mCallBack.onLoadAudioCallBack(false);
                    }
                    IOException causeError = error.getSourceException();

                    // An HTTP failure other than a bad response code shows no toast. EOF gets the
                    // network message, and any other cause gets the generic one.
                    if (causeError instanceof HttpDataSource.HttpDataSourceException) {
                        if (causeError instanceof HttpDataSource.InvalidResponseCodeException) {
                            onShowError(0, "媒体服务器出现错误");
                        }
                    } else if (causeError instanceof EOFException) {
                        onShowError(0, "网络连接出现错误，请检查网络设置");
                    } else {
                        onShowError(0, "媒体播放器出现未知错误");
                    }
                }
            }
        });
    }


    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        // On O and later, builds a silent channel with no lights, vibration or sound. Either
        // branch sets mNotiManager, which enables notification updates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

            mNotiManager = getSystemService(NotificationManager.class);
        } else {
            mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }

    private boolean getIsBlackMode() {
        int curHour;
        // On Q and later, follows the system night-mode flag of the callback's context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Configuration config = mCallBack.getAudioContext().getResources().getConfiguration();
            return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
        Calendar calendar = Calendar.getInstance();
        curHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Before Q, 22:00 through 05:59 counts as dark: hour 23 gives true, hour 6 gives false.
        if (curHour >= 22 || curHour < 6) {
            return true;
        } else {
            return false;
        }
    }

    public void updateNotificationShow() {
        if (mNotiManager == null) {
            return;
        }

        // Builds "album：title", e.g. album A and title B give "A：B"; only a title gives "：B", and
        // neither gives an empty text.
        String title = "";
        if (mStrAlbumTitle != null) {
            title = mStrAlbumTitle;
        }

        if (mStrTitle != null) {
            title += "：" + mStrTitle;
        }
        mRemoteViews.setTextViewText(R.id.tv_notification_album_name, title);

        // White text and icon in dark mode, black otherwise; the timer re-runs this check each
        // minute.
        if (getIsBlackMode()) {
            mRemoteViews.setTextColor(R.id.tv_notification_song_status, getResources().getColor(R.color.white));
            mRemoteViews.setTextColor(R.id.tv_notification_album_name, getResources().getColor(R.color.white));
            mRemoteViews.setImageViewResource(R.id.tv_notification_voice_flag, R.mipmap.notifacation_voice_s_white);
        } else {
            mRemoteViews.setTextColor(R.id.tv_notification_song_status, getResources().getColor(R.color.black));
            mRemoteViews.setTextColor(R.id.tv_notification_album_name, getResources().getColor(R.color.black));
            mRemoteViews.setImageViewResource(R.id.tv_notification_voice_flag, R.mipmap.notifacation_voice_s_black);
        }
        // Cancels, then re-posts under the same id, and marks the notification shown so the timer
        // keeps refreshing it.
        closeNotification();
        Notification notification = mNotification.build();
        mNotiManager.notify(NOTIFICATION_ID, notification);
        mIsNotificationShow = true;

    }

    public void closeNotification() {
        if (mNotiManager == null) {
            return;
        }
        // When nothing is posted, this just clears the flag.
        mNotiManager.cancel(NOTIFICATION_ID);
        mIsNotificationShow = false;
    }

    private void initRemoteViews() {
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
    }


    private void initNotification() {
        createNotificationChannel("play_control", "播放控制", NotificationManager.IMPORTANCE_MAX);
        // Tapping the notification sends a broadcast with action "button_clicked" to
        // HTAudioNotificationClickReceiver.
        Intent intent = new Intent(getApplicationContext(), HTAudioNotificationClickReceiver.class);
        intent.setAction("button_clicked");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        // Auto-cancel is off, so tapping does not dismiss the notification; the when time is fixed
        // when the builder is created.
        mNotification = new NotificationCompat.Builder(this, "play_control")
                .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.icon_big_logo).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_big_logo))
                .setCustomContentView(mRemoteViews).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false);
    }


    /**
     * Returns this service instance, so only clients in the same process can use it.
     */
    private final HTAudioService.LocalBinder mBinder = new HTAudioService.LocalBinder();

    public class LocalBinder extends Binder {
        public HTAudioService getService() {
            return HTAudioService.this;
        }
    }


    private void onNotificationUIControl(String action, String from) {
        // Commands go to the client through the callback; this method never calls the player's
        // play or pause itself. Unknown actions do nothing.
        switch (action) {
            case "close":
                // Close asks the client to pause only when something is playing, and always hides
                // the notification.
                if (mPlayer.isPlaying()) {
                    if (mCallBack != null) {
                        mCallBack.onNotificationControl("pause");
                    }
                }
                closeNotification();
                break;
            case "play":
            case "pause":
                // Play and pause act as one toggle chosen by the player's real state, not by which
                // button sent the action.
                if (mPlayer.isPlaying()) {
                    if (mCallBack != null) {
                        mCallBack.onNotificationControl("pause");
                    }
                } else {
                    if (mCallBack != null) {
                        mCallBack.onNotificationControl("play");
                    }
                }
                break;
            case "next":
            case "prev":
                if (mCallBack != null) {
                    mCallBack.onNotificationControl(action);
                }

                break;
        }
    }


    /**
     * Forwards each broadcast action unchanged to onNotificationUIControl.
     */
    public class HTAudioReceiver extends BroadcastReceiver {
        public static final String TAG = "HTAudioReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            HTAudioService.this.onNotificationUIControl(action, "HTAudioReceiver");
        }
    }

    private void registerMusicReceiver() {
        // 注册广播
        mAudioReceiver = new HTAudioReceiver();
        // Only these four actions are registered, so "pause" never arrives by broadcast; "play"
        // alone reaches the toggle. The receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("play");
        intentFilter.addAction("prev");
        intentFilter.addAction("next");
        intentFilter.addAction("close");
        registerReceiver(mAudioReceiver, intentFilter);
    }
}
