package com.bsgamesdk.android.callbacklistener;

/** Stand-in for the game SDK's init listener. */
public interface InitCallbackListener {
    void onSuccess();

    void onFailed();
}
