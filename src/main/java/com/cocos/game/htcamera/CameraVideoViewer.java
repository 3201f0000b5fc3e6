/*
 * Plays back a recorded video in a full-screen dialog with play, retake and select buttons,
 * reporting the choice to a PreviewDialogCallback. setPreviewVideo must run before show. It binds
 * the path to the VideoView and installs listeners that park playback on the first frame once
 * prepared and bring back the play button on completion. Without it, show reports -2 and
 * dismisses. Pressing play starts the video plus a CountDownTimer that refreshes an mm:ss
 * remaining-time label every 500 ms; dismiss and back cancel that timer. Retake and back report
 * -1, select reports 0.
 */
package com.cocos.game.htcamera;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.garvabex.xhtxy.R;

public class CameraVideoViewer extends Dialog {

    private  Context mContext = null;
    private HTCameraConst.PreviewDialogCallback mListener = null;
    private String mFilePath = null;
    /**
     * Set by setPreviewVideo; it gates both the play button and show().
     */
    private Boolean mIsInitSuccess = false;

    private TextView mVideoTimeText = null;
    private ImageButton mVideoPlayBtn = null;
    private VideoView mVideoView = null;
    /**
     * Non-null while a countdown runs; cleared by onFinish, dismiss and back.
     */
    private CountDownTimer mTimer = null;


    public CameraVideoViewer(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // 设置为XML页面, 全屏, 黑背景
        setContentView(R.layout.camera_video_view);
        setCancelable(true);
        mContext = context;

        mVideoView = findViewById(R.id.videoView);
        mVideoTimeText = findViewById(R.id.video_time);
        mVideoTimeText.setVisibility(View.INVISIBLE);
        ImageButton retakeBtn = findViewById(R.id.retake_video_button);
        ImageButton okButton = findViewById(R.id.select_video_button);
        mVideoPlayBtn = findViewById(R.id.video_play_button);

        retakeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is copied into a local before dismiss(), and the callback runs only
                // after the dialog has closed.
                HTCameraConst.PreviewDialogCallback listener = mListener;
                dismiss();
                if(listener != null) {
                    listener.onPreviewDialogCallBack(-1, mFilePath);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Select reports 0 without dismissing, so the dialog stays open.
                HTCameraConst.PreviewDialogCallback listener = mListener;
                if(listener != null) {
                    listener.onPreviewDialogCallBack(0, mFilePath);
                }
            }
        });

        mVideoPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before a video has been bound do nothing.
                if(!mIsInitSuccess) {
                    return;
                }
                mVideoView.start();
                mVideoPlayBtn.setVisibility(View.INVISIBLE);

                mVideoTimeText.setVisibility(View.VISIBLE);
                // A timer is created only when none is running, so tapping play during a countdown
                // leaves the label's countdown as it is.
                if(mTimer == null) {
                    // getDuration is in milliseconds; for 75400 the label starts at 01:15.
                    int duration = mVideoView.getDuration();
                    showVideoTime(duration);
                    mTimer = new CountDownTimer(duration, 500) {
                        @Override
                        public void onFinish() {
                            mTimer = null;
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            showVideoTime(millisUntilFinished);
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Formats milliseconds as mm:ss, truncating partial seconds; for example, 605999 gives 605 s,
     * which is 10 min and 5 s, shown as "10:05". Beyond 99 minutes the minutes field simply grows
     * wider.
     */
    private void showVideoTime(long milliSeconds) {
        long seconds = milliSeconds / 1000;
        long mins = seconds / 60;
        seconds = seconds % 60;
        if(mVideoTimeText != null) {
            StringBuilder builder = new StringBuilder(6);
            if(mins < 10) {
                builder.append("0");
            }
            builder.append(mins);
            builder.append(":");

            if(seconds < 10) {
                builder.append("0");
            }
            builder.append(seconds);

            mVideoTimeText.setText(builder.toString());
        }
    }

    @Override
    public void dismiss() {
        // Cancelling the timer after closing stops further ticks from writing to the hidden label.
        super.dismiss();
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The timer is stopped before the listener is told, so no tick runs during or after the
        // callback.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if(mListener != null) {
            mListener.onPreviewDialogCallBack(-1, mFilePath);
        }
        super.onBackPressed();
    }

    public void setListener(HTCameraConst.PreviewDialogCallback listener) {
        mListener = listener;
    }

    public void setPreviewVideo(String videoFilePath) {
        if((videoFilePath != null) && !videoFilePath.isEmpty()) {
            Log.i("CameraVideoViewer","setPreviewVideo:" + videoFilePath);
            mFilePath = videoFilePath;

            // A new controller is made on each call and attached once the URI is set.
            MediaController mediaController = new MediaController(mContext);
            //设置播放完后的行为
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mVideoPlayBtn.setVisibility(View.VISIBLE);
                    mVideoTimeText.setVisibility(View.INVISIBLE);
                }
            });
            // focus on first frame
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Seeking to 0 once the player is prepared displays the first frame instead of
                    // a blank view until play is pressed.
                    mVideoView.seekTo(0);
                }
            });

            // 将VideoView的内容固定到视频文件上
            Uri uri = Uri.parse(videoFilePath);
            mVideoView.setVideoURI(uri);
            mVideoView.setMediaController(mediaController);
            mVideoView.setFocusable(true);
            mVideoPlayBtn.setVisibility(View.VISIBLE);
            // Becomes true as soon as a non-empty path is given, without checking that the file
            // can actually be played.
            mIsInitSuccess = true;
        }
    }

    @Override
    public void show() {
        super.show();
        // As with the photo viewer, the dialog is shown first and then closed again if no video
        // was bound.
        if(!mIsInitSuccess) {
            if(mListener != null) {
                mListener.onPreviewDialogCallBack(-2, mFilePath);
            }
            dismiss();
        }
    }

}
