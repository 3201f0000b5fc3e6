/*
 * Stand-in for the Cocos engine's CocosActivity (the engine and its renderer are not rebuilt here):
 * an Activity whose content is an empty FrameLayout with the id contentViewId, which makes itself
 * CocosHelper's activity.
 */
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class CocosActivity extends Activity {
    public int contentViewId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        contentViewId = View.generateViewId();
        frameLayout.setId(contentViewId);
        setContentView(frameLayout);
        CocosHelper.setActivity(this);
    }
}
