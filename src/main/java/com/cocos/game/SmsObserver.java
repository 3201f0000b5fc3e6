/*
 * Watches the SMS content provider and, on each change outside the raw URI, reads the newest inbox
 * message. If that message's id is higher than any seen before and its body holds six consecutive
 * digits, those digits are sent to the handler as a message with what = 1. The last-seen id is
 * static, so the check is shared by every observer instance in the process.
 */
package com.cocos.game;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsObserver extends ContentObserver {
    /**
     * Highest SMS _id processed so far. It starts at 0, so the first newest message seen is always
     * examined, and it only ever increases.
     */
    private static int id = 0;
    private Handler mHandler;
    private Context mContext;


    public SmsObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    /**
     * 查询验证短信
     */
    public void getValidateCode() {
        Uri uri = Uri.parse("content://sms/inbox");
        // Sorted by date, newest first, so moveToFirst lands on the latest message. Only that
        // single row is read.
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"_id",
                        "address", "body", "date"}, null, null,
                "date DESC");
        Log.e("main1", String.valueOf(cursor));

        if (cursor != null) {
            Log.e("main", cursor.toString());
            if (cursor.moveToFirst()) {
                String smsbody;
                int addressIndex;
                int idIndex = cursor.getColumnIndex("_id");
                String id_now_s = cursor.getString(idIndex);
                Log.e("main", id_now_s);

                // Ids only move forward. If the newest _id is not above the stored id (for
                // example, a repeat notification where both are 57), nothing is sent.
                int id_now = Integer.parseInt(id_now_s);
                if (id < id_now) {
                    id = id_now;

                    addressIndex = cursor.getColumnIndex("address");
                    String smsAddress = cursor.getString(addressIndex);
                    smsbody = cursor.getString(cursor.getColumnIndex("body"));

                    Log.e("main", smsAddress);
                    // 验证码短信
                    Pattern pattern = Pattern.compile("(\\d{6})");
                    Matcher matcher = pattern.matcher(smsbody);
                    if (matcher.find()) {
                        String code = matcher.group(0);
                        mHandler.obtainMessage(1, code).sendToTarget();// 通过Handler把验证码传回
                    }
                }
            }
            // Reached whether or not the cursor had a row, so an empty inbox still closes it.
            cursor.close();
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        Log.d("main", "SMS has changed!");
        Log.d("main", uri.toString());

        // Changes reported on the raw URI are skipped. Any other SMS URI triggers a fresh inbox
        // query.
        if (uri.toString().contains("content://sms/raw")) {
            return;
        }
        getValidateCode();
    }
}
