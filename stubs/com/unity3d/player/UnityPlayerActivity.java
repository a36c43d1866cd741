package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's UnityPlayerActivity, the activity that hosts the game: when created it
 * becomes UnityPlayer.currentActivity, as Unity's own does.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's, this starts no player or view.
        UnityPlayer.currentActivity = this;
    }
}
