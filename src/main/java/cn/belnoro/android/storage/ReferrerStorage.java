/*
 * Stores each referrer as JSON text under its own key. The setters write with apply, which returns
 * before the data reaches disk. The getters parse the text back and return null both when nothing
 * is stored and when the text is not valid JSON.
 */
package cn.belnoro.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import cn.belnoro.android.utils.GELog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the install referrers across restarts in the SDK's SharedPreferences. The platform keeps
 * one SharedPreferences per file, so each instance reads and writes the same data.
 */
public class ReferrerStorage {
    /**
     * GravityEngineSDK opens this same file name for its client id and install flag, possibly in
     * multi-process mode.
     */
    public static final String PREFERENCES_NAME = "cn.belnoro.android";
    private static final String GOOGLE_REFERRER = "google_referrer";
    private static final String META_REFERRER = "meta_referrer";

    private final SharedPreferences preferences;

    private ReferrerStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static ReferrerStorage getInstance(Context context) {
        // A new wrapper is made on every call; state lives only in the preferences.
        return new ReferrerStorage(context);
    }

    public JSONObject getGoogleReferrer() {
        return get(GOOGLE_REFERRER);
    }

    public void setGoogleReferrer(JSONObject referrer) {
        // referrer must not be null, because its toString is stored.
        preferences.edit().putString(GOOGLE_REFERRER, referrer.toString()).apply();
    }

    public JSONObject getMetaReferrer() {
        return get(META_REFERRER);
    }

    public void setMetaReferrer(JSONObject referrer) {
        preferences.edit().putString(META_REFERRER, referrer.toString()).apply();
    }

    private JSONObject get(String key) {
        String value = preferences.getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            GELog.w("GEReferrerStorage", "stored " + key + " is not JSON: " + value);
            return null;
        }
    }
}
