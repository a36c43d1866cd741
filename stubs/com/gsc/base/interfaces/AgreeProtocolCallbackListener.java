package com.gsc.base.interfaces;

/** Stand-in for the game SDK's listener told when the user agrees to its protocol. */
public interface AgreeProtocolCallbackListener {
    void onUserAgree();
}
