/*
 * Lets native code push id-and-message notifications to the engine through one registered
 * CallbackNotification; registering again replaces it, and messages sent while none is registered
 * are dropped.
 */
package com.garvabex.unityide.controller;

import com.garvabex.unityide.unitycall.CallbackNotification;

public class BridgeNativeCall {

    private static CallbackNotification callbackNotification = null;

    public static void registerNotification(CallbackNotification cbNotification) {
        callbackNotification = cbNotification;
    }

    public static void sendMessageToIde(String id, String message) {
        if (callbackNotification != null) {
            callbackNotification.CallFuncNotification(id, message);
        }
    }
}
