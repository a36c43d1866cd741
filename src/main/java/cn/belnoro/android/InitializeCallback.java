package cn.belnoro.android;

import org.json.JSONObject;

/**
 * The outcome of GravityEngineSDK.initialize; body is what initialize sent to the collector.
 */
public interface InitializeCallback {
    /**
     * Both are called on the SDK's background thread, not the UI thread.
     */
    void onSuccess(JSONObject result, JSONObject body);

    void onFailed(String accessToken, JSONObject body);
}
