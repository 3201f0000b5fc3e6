/*
 * Stand-in for the SensorsData analytics SDK: nothing is sent to a server. Each tracked event is
 * kept in a queue with its properties, the dynamic super properties and the login id, and logged
 * under the tag "SensorsData" as "track <event> <JSON>"; flush empties the queue.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SensorsDataAPI {
    private static final String TAG = "SensorsData";
    private static final SensorsDataAPI sInstance = new SensorsDataAPI();

    private final List<JSONObject> mQueue = new ArrayList<>();
    private SAConfigOptions mOptions;
    private SensorsDataDynamicSuperProperties mDynamicSuperProperties;
    private String mLoginId;
    private boolean mAppInstallTracked;

    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        sInstance.mOptions = options;
        Log.i(TAG, "start " + options.serverUrl + " autoTrack=" + options.autoTrackEventType
                + " crash=" + options.trackAppCrash);
    }

    public static SensorsDataAPI sharedInstance() {
        return sInstance;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        try {
            // Only the dynamic super properties and the login id are added. The SDK also adds its
            // preset device and app properties to every event.
            JSONObject all = new JSONObject();
            if (mDynamicSuperProperties != null) {
                merge(mDynamicSuperProperties.getDynamicSuperProperties(), all);
            }
            merge(properties, all);
            JSONObject event = new JSONObject().put("event", eventName).put("properties", all);
            if (mLoginId != null) {
                event.put("login_id", mLoginId);
            }
            mQueue.add(event);
            Log.i(TAG, "track " + eventName + " " + event);
        } catch (JSONException e) {
            Log.e(TAG, "track " + eventName, e);
        }
    }

    private static void merge(JSONObject from, JSONObject to) throws JSONException {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    public synchronized void login(String loginId) {
        mLoginId = loginId;
        Log.i(TAG, "login " + loginId);
    }

    public void registerDynamicSuperProperties(SensorsDataDynamicSuperProperties properties) {
        mDynamicSuperProperties = properties;
    }

    public synchronized void trackAppInstall(JSONObject properties) {
        // The flag lives only in memory, so each new process tracks $AppInstall again once. The
        // SDK keeps the flag persistently and tracks it once per install.
        if (!mAppInstallTracked) {
            mAppInstallTracked = true;
            track("$AppInstall", properties);
        }
    }

    public synchronized void flush() {
        Log.i(TAG, "flush " + mQueue.size());
        mQueue.clear();
    }
}
