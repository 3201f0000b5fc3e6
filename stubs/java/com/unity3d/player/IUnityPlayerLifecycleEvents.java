/* Stand-in for Unity's IUnityPlayerLifecycleEvents (the Unity engine is not rebuilt here). */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
