/*
 * Receives WeChat's callbacks. Each Intent, whether from the first start or a later one, goes to
 * the shared api in AppActivity.wx_api, which calls back onReq or onResp. The activity finishes
 * after either call, so it never stays on screen.
 */
package com.garvabex.xhtxy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.game.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The activity WeChat answers: a login answer's auth code goes to AppActivity.callJsFunction
 * (empty when the login failed or was cancelled).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppActivity.wx_api must already be non-null when WeChat opens this activity.
        AppActivity.wx_api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest Intent when an existing instance is
        // reused.
        setIntent(intent);
        AppActivity.wx_api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Only SendAuth answers are forwarded; other response types are dropped but still
            // finish the activity.
            String code = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : "";
            AppActivity.callJsFunction(code == null ? "" : code);
        }
        finish();
    }
}
