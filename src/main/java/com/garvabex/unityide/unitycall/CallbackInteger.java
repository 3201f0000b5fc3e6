/*
 * Delivers a success flag and an integer result as a long, so 64-bit values fit.
 */
package com.garvabex.unityide.unitycall;

/** Implemented by the Unity side to receive an answer from the native side. */
public interface CallbackInteger {
    void CallFuncInteger(boolean success, long value);
}
