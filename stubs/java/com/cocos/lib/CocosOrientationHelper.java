/*
 * Stand-in for the Cocos engine's orientation helper: it follows the device's orientation sensor
 * while enabled.
 */
package com.cocos.lib;

import android.content.Context;
import android.view.OrientationEventListener;

public class CocosOrientationHelper extends OrientationEventListener {
    public CocosOrientationHelper(Context context) {
        super(context);
    }

    /**
     * Empty here, while the engine's helper passes each change of display rotation on to the
     * engine.
     */
    @Override
    public void onOrientationChanged(int orientation) {
    }
}
