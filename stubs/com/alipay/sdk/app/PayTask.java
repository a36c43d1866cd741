package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask, a billing service that needs the wallet app. It pays
 * nothing: payV2 answers as a user who backs out ("6001"), unless a test's own call sets another
 * answer. It keeps what the last payV2 call saw, for tests.
 */
public class PayTask {
    private static volatile Map<String, String> answer;
    public static volatile String lastOrderInfo;
    public static volatile EnvUtils.EnvEnum lastEnv;
    public static volatile Thread lastThread;

    public PayTask(Activity activity) {
    }

    /** Test hook: the answer of the next payV2 calls, or null for the unpaid one. */
    public static void setAnswer(Map<String, String> value) {
        answer = value;
        lastThread = null;
    }

    /**
     * Shows no pay page and ignores showLoading, unlike the Alipay SDK's payV2.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        lastOrderInfo = orderInfo;
        lastEnv = EnvUtils.env;
        Map<String, String> result = answer;
        if (result == null) {
            result = new HashMap<String, String>();
            result.put("resultStatus", "6001");
            result.put("memo", "用戶中途取消");
            result.put("result", "");
        }
        lastThread = Thread.currentThread();
        return result;
    }
}
