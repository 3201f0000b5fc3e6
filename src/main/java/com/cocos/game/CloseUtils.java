/*
 * Closes any number of Closeables in the given order, skipping null entries and a null array, and
 * swallowing IOException so that one failed close never stops the rest.
 */
package com.cocos.game;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {

    public static void closeIO(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
