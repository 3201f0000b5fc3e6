/*
 * Hosts the game engine player as an Android activity and ties its lifetime to the static bridge
 * in BridgeIDECall. On creation it registers itself as the bridge's activity. On a first launch it
 * also walks the user through a chain of consent dialogs that cannot be cancelled, and stores the
 * outcome in shared preferences; declining at any stage finishes the activity. On each start it
 * makes sure a PhotoBrowser is registered with the bridge, and on destruction it clears both the
 * browser and the activity from the bridge, so later bridge calls find nothing registered.
 */
package com.garvabex.unityide.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.garvabex.unityide.controller.BridgeIDECall;
import com.garvabex.unityide.photo.PhotoBrowser;
import com.unity3d.player.UnityPlayerActivity;

/**原生管理和游戏引擎管理的交互逻辑类*/

public class UnityIdeActivity extends UnityPlayerActivity {

    /**
     * When true, onCreate skips the consent dialogs whatever the stored flag says; it starts false
     * and nothing in this class sets it.
     */
    public boolean IsAirTest = false;

    //当Unity窗口卸载完毕后
    @Override
    public void onUnityPlayerUnloaded()
    {

    }

    /**
     * activity创建的整个生命周期内发生一次*/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registering right after the superclass setup lets bridge methods that post to the UI
        // thread or query system services reach this activity until onDestroy clears it.
        BridgeIDECall.setContext(this);

        // The "isFirstIn" flag in this private preferences file defaults to true, so a fresh
        // install shows the dialogs; it becomes false only after the user accepts and then either
        // confirms being 14 or over or reports guardian consent.
        final SharedPreferences pref = getSharedPreferences("com.garvabex.scratch.pass",MODE_PRIVATE);
        if(pref.getBoolean("isFirstIn", true) && !IsAirTest){
            String str =  "<body>感谢您下载并使用星光软硬件编程，我们非常重视您的个人信息和隐私保护。" +
                    "为了更好的保护您的权益，请认真阅读<a href='https://legal.example/protocol/app/service.html'>《用户服务协议》</a>、" +
                    "<a href='https://legal.example/protocol/app/privacy.html'>《隐私政策协议》</a>、" +
                    "<a href='https://legal.example/protocol/app/childrenPrivacy.html'>《儿童隐私政策协议》</a>的全部内容，同意并接受全部条款后开始使用我们的产品和服务。</body>";
            // The text goes into a TextView instead of setMessage so that the anchor tags, once
            // parsed by Html.fromHtml, can become clickable links.
            TextView tv = new TextView(this);

            tv.setText(Html.fromHtml(str));
            tv.setPadding(20,20,20,20);
        //设置TextView可点击
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            //弹窗
            new AlertDialog.Builder(this)
                    .setTitle("个人信息保护指引")
                    .setView(tv)
                    .setCancelable(false)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener()
                    { // 设置确定按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                                // Accepting the terms stores nothing yet; the flag is written only
                                // from the age answers below, so leaving the app at this point
                                // shows the whole chain again on the next launch.
                                new AlertDialog.Builder(UnityIdeActivity.this)
                                        .setTitle("青少年保护")
                                        .setMessage("我们重视未成年人的信息保护，为了向您提供更好的个人信息保护，请您确认是否满14岁？")
                                        .setCancelable(false)
                                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                SharedPreferences.Editor editor = pref.edit();
                                                // commit writes synchronously, so the flag is saved
                                                // before this handler returns; the guardian branch
                                                // below performs the same write.
                                                editor.putBoolean("isFirstIn",false);
                                                editor.commit();
                                            }
                                        })
                                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                // Users under 14 get one more dialog that cannot be
                                                // cancelled: guardian consent stores the flag like
                                                // the age-yes path, while quitting finishes the
                                                // activity without storing it.
                                                new AlertDialog.Builder(UnityIdeActivity.this)
                                                        .setTitle("征求监护人意见")
                                                        .setMessage("由于您未满14岁，请确保您已获得监护人的同意，再使用APP内功能。")
                                                        .setCancelable(false)
                                                        .setPositiveButton("家长同意", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                SharedPreferences.Editor editor = pref.edit();
                                                                editor.putBoolean("isFirstIn",false);
                                                                editor.commit();
                                                            }
                                                        })
                                                        .setNegativeButton("退出APP", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                UnityIdeActivity.this.finish();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        })
                                        .show();
                        }
                    })
                    .setNegativeButton("不同意并退出APP", new DialogInterface.OnClickListener()
                    { // 设置取消按钮

                        // Declining finishes the activity without touching the flag, so the same
                        // dialogs return on the next launch.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // 点击"取消"按钮之后退出程序
                            UnityIdeActivity.this.finish();
                        }
                    })
                    .show();
        }

    }

    /**
     * 切屏的时候会在生命周期中调用很多次*/
    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so the null check keeps one PhotoBrowser
        // across restarts instead of replacing it each time.
        if (BridgeIDECall.getPhotoBrowser() == null) {
            BridgeIDECall.setPhotoBrowser(new PhotoBrowser(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing both statics after the superclass teardown makes openPhotoBrowser report
        // failure and the memory queries return 0, instead of using a destroyed activity.
        BridgeIDECall.setPhotoBrowser(null);
        BridgeIDECall.setContext(null);
    }
}
