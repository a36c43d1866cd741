/*
 * Carries a lookup's outcome: a JSON result or a failure message.
 */
package cn.belnoro.android.referrer;

import org.json.JSONObject;

public interface ReferrerCallback {
    void onSuccess(JSONObject referrer);
    void onFailure(String msg);
}
