/*
 * Passes native crashes and script errors to Bugly. initSDK must run first with the application
 * context and app id. After that, each uploadCocosError posts one error with its type and log.
 */
package com.cocos.game;

import android.app.Activity;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Hands crashes and the script's errors to Bugly.
 */
public class BuglyAgent {
    /** Bugly's category for errors reported from the Cocos script. */
    private static final int COCOS_JS_CATEGORY = 5;

    public static void initSDK(Activity activity, String appId) {
        CrashReport.initCrashReport(activity.getApplicationContext(), appId, false);
    }

    public static void uploadCocosError(String errorType, String errorLog) {
        CrashReport.postException(COCOS_JS_CATEGORY, errorType, errorLog, "", null);
    }
}
