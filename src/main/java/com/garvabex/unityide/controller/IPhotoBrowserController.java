/*
 * Opens a photo browser with size limits; the result comes back through a CallbackObject.
 */
package com.garvabex.unityide.controller;

import com.garvabex.unityide.unitycall.CallbackObject;

public interface IPhotoBrowserController {
    void openPhotoBrowser(int maxWidth, int maxHeight, CallbackObject callback);
}
