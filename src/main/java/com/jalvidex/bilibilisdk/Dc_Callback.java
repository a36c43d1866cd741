package com.jalvidex.bilibilisdk;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each (event name, code, payload) triple of Dc_Center to Unity's MANAGE_TAG object as one
 * JSON message {"Event", "Code", "Data"}; Data is left out when the payload is null.
 */
public class Dc_Callback {
    /**
     * Public and not final: a change takes effect for every later callback.
     */
    public static String MANAGE_TAG = "DcBilibiliSDKManage";

    public static void callback(String event, int code, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("Event", event);
            json.put("Code", code);
            json.put("Data", data);
        } catch (JSONException e) {
            // The message is still sent, holding the fields put before the failure.
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(MANAGE_TAG, "onCallback", json.toString());
    }
}
