package com.gsc.cashier_h5;

import android.app.Activity;

/** Stand-in for the game SDK's WeChat result entry activity; the real one hands WeChat's answer to the SDK. */
public class BaseWXEntryActivity extends Activity {
}
