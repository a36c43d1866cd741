/*
 * Holds one shared WeChat API instance and the last app id used, so the payment entry activity can
 * read them when WeChat returns. init or the first pay creates and registers the instance. pay
 * then fills a payment request, starts a foreground service, sends the request and tells Unity's
 * WeChatPayManager when sending fails.
 */
package com.lorralor.galnora;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

// 微信支付辅助类，负责初始化微信API和发起支付请求
public class WXPayHelper {
    // 微信API实例，用于与微信支付交互
    private static IWXAPI api;
    private static String lastAppId; // 最後一次使用的 AppID

    // 初始化微信支付API
    public static void init(Activity activity, String appId) {
        lastAppId = appId;
        api = WXAPIFactory.createWXAPI(activity, appId);
        api.registerApp(appId);
    }

    // 獲取 IWXAPI 實例
    public static IWXAPI getAPI() {
        return api;
    }

    // 獲取最後一次使用的 AppID
    public static String getLastAppId() {
        return lastAppId;
    }

    // 调起微信支付界面（原生API）
    public static void pay(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
        lastAppId = appId;
        // 如果 api 尚未初始化，先進行初始化
        if (api == null) {
            // 這裡需要 Activity，但這個 pay 方法通常由 Unity 調用
            // 我們可以嘗試使用 currentActivity
            Activity activity = UnityPlayer.currentActivity;
            // The instance is only created when it is missing, so a later pay with another appId
            // keeps the instance registered for the earlier one, while lastAppId and req.appId
            // change.
            api = WXAPIFactory.createWXAPI(activity, appId);
            api.registerApp(appId);
        }
        
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        // packageValue 固定为 "Sign=WXPay"
        req.packageValue = "Sign=WXPay";
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        
        // 啟動前台服務
        try {
            // If the service fails to start, this is only logged and the request is still sent.
            WXPayForegroundService.start(UnityPlayer.currentActivity);
        } catch (Exception e) {
            Log.e("WXPay", "Failed to start WXPayForegroundService: " + e.getMessage());
        }

        boolean result = api.sendReq(req);
        Log.d("WXPay", "WXPay sendReq result = " + result);
        if (!result) {
            // A false result only covers sending; the payment outcome arrives later through
            // WXPayEntryActivity.
            UnityPlayer.UnitySendMessage("WeChatPayManager", "OnPayFailed", "WXPay sendReq fail");
        }
    }
}
