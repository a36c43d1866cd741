package cn.belnoro.android.utils;

import android.util.Log;

/**
 * The SDK's log: d and i print only while a started SDK is in DEBUG mode; w and e always print.
 */
public class GELog {
    /**
     * Volatile, so a setDebug on one thread is seen by logging on others.
     */
    private static volatile boolean debug;

    /**
     * Set by every GravityEngineSDK.setupAndStart call.
     */
    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void d(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (debug) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
