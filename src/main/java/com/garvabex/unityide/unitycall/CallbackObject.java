/*
 * Delivers a success flag and an untyped value that the receiver has to cast.
 */
package com.garvabex.unityide.unitycall;

/** Implemented by the Unity side to receive an answer from the native side. */
public interface CallbackObject {
    void CallFuncObject(boolean success, Object value);
}
