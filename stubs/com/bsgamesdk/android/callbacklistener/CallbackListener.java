package com.bsgamesdk.android.callbacklistener;

import android.os.Bundle;

/** Stand-in for the game SDK's result listener: a Bundle on success, an error otherwise. */
public interface CallbackListener {
    void onSuccess(Bundle bundle);

    void onFailed(BSGameSdkError error);

    void onError(BSGameSdkError error);
}
