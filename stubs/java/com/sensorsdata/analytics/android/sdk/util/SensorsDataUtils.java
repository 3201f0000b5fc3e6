/* Stand-in for the SensorsData analytics SDK (the served SDK lacks members the app calls): called members only. */
package com.sensorsdata.analytics.android.sdk.util;

public class SensorsDataUtils {
    private static boolean sAndroidIdEnabled = true;
    private static boolean sOAIDEnabled = true;

    public static void enableAndroidId(boolean enabled) {
        sAndroidIdEnabled = enabled;
    }

    public static void enableOAID(boolean enabled) {
        sOAIDEnabled = enabled;
    }
}
