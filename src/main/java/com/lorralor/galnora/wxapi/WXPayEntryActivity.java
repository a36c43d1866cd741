/*
 * Receives WeChat's payment result and forwards it to Unity. On creation or on a new intent it
 * hands the intent to the shared API from WXPayHelper, and on creation it builds a fresh one from
 * the last app id if needed. onResp sends the error code to WeChatPayManager, stops the payment
 * foreground service, brings the Unity activity back to the front and closes this activity.
 */
package com.lorralor.galnora.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorralor.galnora.WXPayForegroundService;
import com.lorralor.galnora.WXPayHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

// 微信支付回调入口Activity，必须在包名下的wxapi目录下，类名必须为WXPayEntryActivity
// 该 Activity 是微信 SDK 處理支付結果的橋梁，它接收微信返回的資料並轉發給 Unity
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 獲取微信 API 實例並處理從微信返回的 Intent 請求
        IWXAPI api = WXPayHelper.getAPI();
        String lastAppId = WXPayHelper.getLastAppId();
        
        // 如果 API 為空但有 AppID，嘗試重新建立
        if (api == null && lastAppId != null && !lastAppId.isEmpty()) {
             Log.w("WXPay", "WXPayHelper API is null, attempting to recover with AppID: " + lastAppId);
             // The rebuilt instance serves this intent only: it is not stored back in WXPayHelper
             // and registerApp is not called on it.
             api = WXAPIFactory.createWXAPI(this, lastAppId);
        }

        if (api != null) {
            api.handleIntent(getIntent(), this);
        } else {
            // 如果既沒有 API 也沒有 AppID，這是無法處理的，但至少要防止 Crash
            Log.e("WXPay", "WXPayEntryActivity could not recover API instance. Finishing.");
            finish();
        }
    }

    // 處理新的 Intent
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Unlike onCreate, no rebuild is tried here, so without a shared instance the new intent
        // is ignored.
        IWXAPI api = WXPayHelper.getAPI();
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信请求回调，通常无需处理
    }

    @Override
    public void onResp(BaseResp resp) {
        // --- 支付回傳處理 ---
        
        // 1. 通知 Unity 端支付結果（錯誤碼）
        UnityPlayer.UnitySendMessage("WeChatPayManager", "OnWeChatPayResult", String.valueOf(resp.errCode));

        // 2. 停止前台服務並回到遊戲
        try {
            WXPayForegroundService.stop(this);
        } catch (Exception e) {
            Log.e("WXPay", "Failed to stop WXPayForegroundService: " + e.getMessage());
        }

        // If reading the Unity activity's class throws, for example when currentActivity is null,
        // the catch only logs and finish below still runs.
        try {
            // FLAG_ACTIVITY_REORDER_TO_FRONT：將正在運行的遊戲 Activity 調至最前方顯示。
            Intent intent = new Intent(this, UnityPlayer.currentActivity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("WXPay", "Failed to return to game: " + e.getMessage());
        }

        finish();
    }
}
