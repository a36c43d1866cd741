package com.lorralor.alipay;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * 支付宝支付工具类
 * 用于处理支付宝支付请求、沙盒/正式环境切换，以及异步回调处理。
 */
public class AlipayManager {
    private static final String TAG = "AlipayManager";

    /**
     * 调起支付宝 App 进行支付
     * 该方法会在后台线程执行耗时的支付任务，并通过 runOnUiThread 将结果回传到主线程。
     *
     * @param activity           调用该方法的 Activity 引用，用于发起支付并确保 UI 回调在主线程执行
     * @param orderInfo          服务端生成的签名字符串（OrderInfo）
     * @param isSandbox          是否开启沙盒模式
     * @param gameObjectName     Unity 场景中接收回调的游戏物件名称
     * @param callbackMethodName Unity 场景中用于接收结果的 C# 方法名稱
     */
    public static void pay(final Activity activity, final String orderInfo, boolean isSandbox, final String gameObjectName,
                           final String callbackMethodName) {
        // 1. 設定沙盒環境
        Log.d(TAG, "開始調用支付寶 SDK. 沙盒模式: " + isSandbox);
        // The environment is set on the calling thread before the background task starts, so it
        // applies to this payment.
        if (isSandbox) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        } else {
            EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        }

        // 2. 建立任務
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // 構建 PayTask 對象
                PayTask alipay = new PayTask(activity);

                // 調用支付接口，第二個參數設為 true 可在返回結果前顯示 loading 界面
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // 3. 獲取支付結果並在主線程回調 Unity
                Log.d(TAG, "支付寶回傳結果: " + result.toString());

                // 組合回傳字串給 Unity
                // 格式: resultStatus|memo|result
                final String resultStatus = result.get("resultStatus");
                final String memo = result.get("memo");
                final String resultStr = result.get("result");

                // A missing key becomes the text "null" in its field, for example
                // "6001|null|null"; a "|" inside memo or result would shift the split on the Unity
                // side.
                final String callbackData = resultStatus + "|" + memo + "|" + resultStr;

                // 使用 runOnUiThread 在主線程發送消息
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    // 調用 Unity 的 SendMessage
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, callbackData);
                    }
                });
            }
        };

        // 4. 啟動線程
        Thread th = new Thread(task);
        th.start();
    }
}
