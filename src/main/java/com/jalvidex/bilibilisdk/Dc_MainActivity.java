/*
 * Forwards activity lifecycle events to the SDK: appOnline before super.onResume, appOffline after
 * super.onStop, and appDestroy before super.onDestroy, so the SDK sees the app online while
 * visible.
 */
package com.jalvidex.bilibilisdk;

import android.os.Bundle;

import com.gsc.pub.GSCPubCommon;
import com.unity3d.player.UnityPlayerActivity;

public class Dc_MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        GSCPubCommon.getInstance().appDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GSCPubCommon.getInstance().appOffline(this);
    }

    @Override
    protected void onResume() {
        GSCPubCommon.getInstance().appOnline(this);
        super.onResume();
    }
}
