/*
 * Detects the OS brand by reflection, so this compiles and runs on devices without the BuildEx
 * class; a missing class, a missing method or a failed call all count as not Harmony.
 */
package com.cocos.game;

public class HarmonyUtils {

    /**
     * True only where the device reports the Harmony OS brand through com.huawei.system.BuildEx.
     */
    public static boolean isHarmonyOS() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildEx.getMethod("getOsBrand").invoke(buildEx);
            return "harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable e) {
            return false;
        }
    }
}
