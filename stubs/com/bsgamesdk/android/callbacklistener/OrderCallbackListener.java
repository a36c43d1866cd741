package com.bsgamesdk.android.callbacklistener;

/** Stand-in for the game SDK's payment listener, told the game's order id with each result. */
public interface OrderCallbackListener {
    void onSuccess(String cpOrderId, String bsTradeNo);

    void onFailed(String cpOrderId, BSGameSdkError error);

    void onError(String cpOrderId, BSGameSdkError error);
}
