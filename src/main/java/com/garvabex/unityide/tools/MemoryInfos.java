/*
 * Measures this process's memory by asking ActivityManager for the Debug.MemoryInfo of its own
 * pid.
 */
package com.garvabex.unityide.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

public class MemoryInfos {

    /**
     * Bytes of memory this app's process uses (its total PSS).
     */
    public static long UsedMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{Process.myPid()});
        // getTotalPss is in kilobytes and 1024L makes the product a long, so 51200 kB gives
        // 52428800 bytes; no info gives 0.
        return infos == null || infos.length == 0 ? 0 : infos[0].getTotalPss() * 1024L;
    }
}
