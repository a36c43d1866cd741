package com.bsgamesdk.android.callbacklistener;

/** Stand-in for the game SDK's exit listener, told when the user leaves the game. */
public interface ExitCallbackListener {
    void onExit();
}
