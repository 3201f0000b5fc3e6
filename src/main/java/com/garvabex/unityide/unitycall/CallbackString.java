/*
 * Delivers a success flag and a string value in a single call.
 */
package com.garvabex.unityide.unitycall;

/** Implemented by the Unity side to receive an answer from the native side. */
public interface CallbackString {
    void CallFuncString(boolean success, String value);
}
