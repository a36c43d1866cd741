package com.bsgamesdk.android.callbacklistener;

/** Stand-in for the game SDK's listener told when the signed-in account is no longer valid. */
public interface AccountCallBackListener {
    void onAccountInvalid();
}
