/*
 * Each listener it calls is called on the caller's thread before the method returns, and one
 * shared instance sits in the public INSTANCE field, which getInstance creates on first use. init
 * fails if merchantId, appId, serverId or appKey is empty; otherwise it reports success and then
 * the user's agreement.
 */
package com.gsc.pub;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.base.commonlib.device.DeviceConfig;
import com.bsgamesdk.android.callbacklistener.AccountCallBackListener;
import com.bsgamesdk.android.callbacklistener.BSGameSdkError;
import com.bsgamesdk.android.callbacklistener.CallbackListener;
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener;
import com.bsgamesdk.android.callbacklistener.InitCallbackListener;
import com.bsgamesdk.android.callbacklistener.OrderCallbackListener;
import com.gsc.base.interfaces.AgreeProtocolCallbackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game SDK (sign-in and billing service), which can't be had here. No user is
 * signed in and nothing is paid unless a test sets account or tradeNo; views answer only what a
 * test puts in answers. What it is given is kept: the init values and listeners, and each call as
 * {method, arguments...} in calls.
 */
public class GSCPubCommon {
    public static final int ERROR_NOT_LOGIN = 1001;
    public static final int ERROR_NOT_PAID = 1002;
    public static final int ERROR_NO_ANSWER = 1003;

    public static GSCPubCommon INSTANCE = null;

    public String merchantId, appId, serverId, appKey;
    public DeviceConfig deviceConfig;
    public ExitCallbackListener exitListener;
    public AccountCallBackListener accountListener;
    public final List<Object[]> calls = new ArrayList<Object[]>();

    /** The signed-in account's fields, or null when signed out. */
    public Bundle account;
    /** The SDK's trade number of a paid order, or null when nothing is paid. */
    public String tradeNo;
    public boolean realNameAuth;
    public String sdkType, channelId, fingerprint;
    /** What a view (by its method name) answers; a view with none fails. */
    public final Map<String, Bundle> answers = new HashMap<String, Bundle>();

    public static GSCPubCommon getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GSCPubCommon();
        }
        return INSTANCE;
    }

    private void record(Object... call) {
        calls.add(call);
    }

    public void init(Activity activity, String merchantId, String appId, String serverId, String appKey,
                     InitCallbackListener initListener, ExitCallbackListener exitListener,
                     AgreeProtocolCallbackListener agreeListener, DeviceConfig deviceConfig) {
        record("init", activity);
        this.merchantId = merchantId;
        this.appId = appId;
        this.serverId = serverId;
        this.appKey = appKey;
        this.exitListener = exitListener;
        this.deviceConfig = deviceConfig;
        if (TextUtils.isEmpty(merchantId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(serverId)
                || TextUtils.isEmpty(appKey)) {
            initListener.onFailed();
            return;
        }
        initListener.onSuccess();
        agreeListener.onUserAgree();
    }

    public void activate() {
        record("activate");
    }

    public void setAccountListener(AccountCallBackListener listener) {
        record("setAccountListener");
        accountListener = listener;
    }

    private boolean signedIn(CallbackListener listener) {
        if (account == null) {
            listener.onFailed(new BSGameSdkError(ERROR_NOT_LOGIN, "not signed in"));
        }
        return account != null;
    }

    private void answer(String view, CallbackListener listener) {
        Bundle bundle = answers.get(view);
        if (bundle == null) {
            listener.onFailed(new BSGameSdkError(ERROR_NO_ANSWER, view + " not answered"));
        } else {
            listener.onSuccess(bundle);
        }
    }

    public void login(CallbackListener listener) {
        if (signedIn(listener)) {
            listener.onSuccess(account);
        }
    }

    public void getUserInfo(CallbackListener listener) {
        if (signedIn(listener)) {
            listener.onSuccess(account);
        }
    }

    public void accountProtect(CallbackListener listener) {
        if (signedIn(listener)) {
            answer("accountProtect", listener);
        }
    }

    public void isLogin(CallbackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("logined", account != null);
        listener.onSuccess(bundle);
    }

    public void isRealNameAuth(CallbackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRealNameAuth", realNameAuth);
        listener.onSuccess(bundle);
    }

    public void logout(CallbackListener listener) {
        account = null;
        Bundle bundle = new Bundle();
        bundle.putString("tips", "signed out");
        listener.onSuccess(bundle);
    }

    public void pay(long uid, String username, String role, String serverId, int totalFee, int gameMoney,
                    String outTradeNo, String subject, String body, String extensionInfo, String notifyUrl,
                    String orderSign, OrderCallbackListener listener) {
        record("pay", uid, username, role, serverId, totalFee, gameMoney, outTradeNo, subject, body,
                extensionInfo, notifyUrl, orderSign);
        if (tradeNo == null) {
            listener.onFailed(outTradeNo, new BSGameSdkError(ERROR_NOT_PAID, "not paid"));
        } else {
            listener.onSuccess(outTradeNo, tradeNo);
        }
    }

    public void exit(ExitCallbackListener listener) {
        listener.onExit();
    }

    public void showAgreementWithLicence(CallbackListener listener) {
        answer("showAgreementWithLicence", listener);
    }

    public void showAgreementWithPrivacy(CallbackListener listener) {
        answer("showAgreementWithPrivacy", listener);
    }

    public void showGeetestView(CallbackListener listener) {
        answer("showGeetestView", listener);
    }

    public String getSdkType() {
        return sdkType;
    }

    public String getChannelId(Activity activity) {
        return channelId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void notifyZone(String serverId, String serverName, String roleId, String roleName) {
        record("notifyZone", serverId, serverName, roleId, roleName);
    }

    public void createRole(String roleName, String roleId) {
        record("createRole", roleName, roleId);
    }

    public void startHeart(Activity activity) {
        record("startHeart", activity);
    }

    public void stopHeart(Activity activity) {
        record("stopHeart", activity);
    }

    public void appOnline(Activity activity) {
        record("appOnline", activity);
    }

    public void appOffline(Activity activity) {
        record("appOffline", activity);
    }

    public void appDestroy(Activity activity) {
        record("appDestroy", activity);
    }
}
