/* Stand-in for the iFlytek speech SDK (a cloud service that cannot be had here): called members only. */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mResult;

    public RecognizerResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
