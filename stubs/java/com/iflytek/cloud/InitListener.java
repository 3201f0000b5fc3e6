/* Stand-in for the iFlytek speech SDK (a cloud service that cannot be had here): called members only. */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
