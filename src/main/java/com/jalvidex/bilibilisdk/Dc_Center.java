/*
 * Bridges calls from Unity to the GSCPubCommon game SDK through one lazily created shared
 * Dc_Center object. Every method except instance() posts its work to the UI thread of
 * UnityPlayer.currentActivity. Every method except init and showToast first checks isInit, which
 * only the init success callback sets to true, so until init succeeds those calls do nothing and
 * report nothing. Results come back later through Dc_Callback.callback as a tag naming the
 * operation, a code and a payload. Non-failure outcomes, including the account-invalid notice,
 * pass 10010, init failure passes 10012, and SDK failures and errors pass the SDK's own code and
 * message.
 */
package com.jalvidex.bilibilisdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.base.commonlib.device.DeviceConfig;
import com.bsgamesdk.android.callbacklistener.AccountCallBackListener;
import com.bsgamesdk.android.callbacklistener.BSGameSdkError;
import com.bsgamesdk.android.callbacklistener.CallbackListener;
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener;
import com.bsgamesdk.android.callbacklistener.InitCallbackListener;
import com.bsgamesdk.android.callbacklistener.OrderCallbackListener;
import com.gsc.base.interfaces.AgreeProtocolCallbackListener;
import com.gsc.pub.GSCPubCommon;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Dc_Center {
    /**
     * Written only from the init callbacks: true on success, false on failure. It gates every SDK
     * call below, so calling login, pay or any query before the "init" success callback arrives
     * has no effect.
     */
    private boolean isInit = false;
    public static Dc_Center INSTANCE = null;

    private Dc_Center() {

    }

    /**
     * Returns the shared object, creating it on the first call; every later call returns that same
     * object, so isInit is shared by all callers.
     */
    public static Dc_Center instance() {
        if (INSTANCE == null) {
            INSTANCE = new Dc_Center();
        }

        return INSTANCE;
    }

    /**
     * Returns at once. The SDK's answer arrives later as an "init" callback, with 10010 on success
     * or 10012 on failure. All four identifiers are passed to the SDK unchanged, together with the
     * current Unity activity.
     */
    public void init(final String merchant_id, final String app_id, final String server_id, final String app_key) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GSCPubCommon.getInstance().init(UnityPlayer.currentActivity, merchant_id, app_id, server_id, app_key, new InitCallbackListener() {
                    @Override
                    public void onSuccess() {
                        // Set before the listener is registered and before the success callback is
                        // sent, so Unity code reacting to that callback can already make gated
                        // calls.
                        isInit = true;

                        // Registered only after a successful init. When the SDK reports that the
                        // account is no longer valid, Unity receives the tag "AccountInvalid" with
                        // code 10010.
                        GSCPubCommon.getInstance().setAccountListener(new AccountCallBackListener() {
                            @Override
                            public void onAccountInvalid() {
                                Dc_Callback.callback("AccountInvalid", 10010, "account is invalid");
                            }
                        });

                        Dc_Callback.callback("init", 10010, "init gamesdk success");
                    }

                    @Override
                    public void onFailed() {
                        // Resets the gate, so a failed re-init after an earlier success also
                        // blocks every later gated call.
                        isInit = false;
                        Dc_Callback.callback("init",10012,"init gamesdk failed" );
                    }
                }, new ExitCallbackListener() {
                    // This exit listener reports under the tag "quit". The exit() method below
                    // reports under "exit" instead, so Unity code must handle both tags.
                    @Override
                    public void onExit() {
                        Dc_Callback.callback("quit", 10010, "will quit");
                    }
                }, new AgreeProtocolCallbackListener() {
                    @Override
                    public void onUserAgree() {
                        // Activation runs only after the user agrees to the protocol shown by the
                        // SDK, not directly when init succeeds.
                        GSCPubCommon.getInstance().activate();
                    }
                }, new DeviceConfig.Builder()
                        .enableIMEI(false).enableMAC(false).enableSensorInfo(false).enableSN(false).enableCameraInfo(false).build());
            }
        });
    }

    /**
     * On success, Unity receives a JSON string with uid, username, access_token, expire_times,
     * refresh_token and nickname.
     */
    public void login() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().login(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            String uid = bundle.getString("uid");
                            String username = bundle.getString("username");
                            String accessToken = bundle.getString("access_token");
                            String expireTimes = bundle.getString("expire_times");
                            String refreshToken = bundle.getString("refresh_token");
                            String nickname = bundle.getString("nickname");
                            // JSONObject.put with a null value removes the key. If the bundle
                            // lacks "nickname", for example, the payload has no nickname field at
                            // all rather than a null one.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("uid", uid);
                                json.put("username", username);
                                json.put("access_token", accessToken);
                                json.put("expire_times", expireTimes);
                                json.put("refresh_token", refreshToken);
                                json.put("nickname", nickname);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Dc_Callback.callback("login", 10010, json.toString());
                        }

                        @Override
                        public void onFailed(BSGameSdkError error) {
                            // Failure and error are reported identically, with the SDK's code and
                            // message under the same "login" tag, so Unity can tell them apart
                            // only by code.
                            Dc_Callback.callback("login", error.getErrorCode(), error.getErrorMessage());
                        }

                        @Override
                        public void onError(BSGameSdkError error) {
                            Dc_Callback.callback("login", error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * All twelve arguments reach the SDK unchanged and in the same order. The outcome arrives
     * under the tag "pay", and every outcome carries a JSON payload.
     */
    public void pay(final long uid, final String username, final String role, final String serverId,
                    final int total_fee, final int game_money, final String out_trade_no, final String subject,
                    final String body, final String extension_info, final String notify_url, final String order_sign) {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().pay(uid, username, role, serverId, total_fee, game_money, out_trade_no,
                            subject, body, extension_info, notify_url, order_sign, new OrderCallbackListener() {
                                @Override
                                public void onSuccess(String cpOrderId,String bsTradeNo) {
                                    JSONObject json = new JSONObject();
                                    try {
                                        // The order id the SDK echoes back is stored under
                                        // "out_trade_no", matching the name of the parameter it
                                        // was sent as. Unity can then match the result to its
                                        // request. For example, a request with out_trade_no "A1"
                                        // comes back as {"bs_trade_no": ..., "out_trade_no":
                                        // "A1"}.
                                        json.put("bs_trade_no", bsTradeNo);
                                        json.put("out_trade_no", cpOrderId);
                                        // The callback sits inside the try block, so if building
                                        // the JSON threw, Unity would get no "pay" result at all.
                                        Dc_Callback.callback("pay", 10010, json.toString());
                                    } catch (JSONException e) {
                                    }
                                }

                                @Override
                                public void onFailed(String cpOrderId, BSGameSdkError error) {
                                    JSONObject json = new JSONObject();
                                    try {
                                        // Unlike login, the failure payload is JSON carrying both
                                        // the message and the order id, while the code argument
                                        // carries the SDK error code.
                                        json.put("message", error.getErrorMessage());
                                        json.put("out_trade_no", cpOrderId);
                                        Dc_Callback.callback("pay", error.getErrorCode(), json.toString());
                                    } catch (JSONException e) {
                                    }
                                }

                                @Override
                                public void onError(String cpOrderId, BSGameSdkError error) {
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("message", error.getErrorMessage());
                                        json.put("out_trade_no", cpOrderId);
                                        Dc_Callback.callback("pay", error.getErrorCode(), json.toString());
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Nothing is reported back to Unity. The four values go straight to the SDK.
     */
    public void notifyZone(final String serverId, final String serverName, final String roleId, final String roleName) {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().notifyZone(serverId, serverName, roleId, roleName);
                }
            });
        }
    }

    /**
     * Nothing is reported back to Unity. Note the argument order: roleName comes first and roleId
     * second.
     */
    public void createRole(final String roleName, final String roleId) {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().createRole(roleName, roleId);
                }
            });
        }
    }

    /**
     * Passes the current Unity activity to stopHeart. Like start, it sends no callback.
     */
    public void stop() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().stopHeart(UnityPlayer.currentActivity);
                }
            });
        }
    }

    /**
     * Passes the current Unity activity to startHeart. Nothing is reported back to Unity.
     */
    public void start() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().startHeart(UnityPlayer.currentActivity);
                }
            });
        }
    }

    /**
     * The value is read on the UI thread and then delivered as the payload of a "sdkType"
     * callback. The method itself returns nothing.
     */
    public void getSdkType() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dc_Callback.callback("sdkType", 10010, GSCPubCommon.getInstance().getSdkType());
                }
            });
        }
    }

    /**
     * Reads the channel id using the current activity and sends it as the payload of a "channelId"
     * callback.
     */
    public void getChannelId() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dc_Callback.callback("channelId", 10010, GSCPubCommon.getInstance().getChannelId(UnityPlayer.currentActivity));
                }
            });
        }
    }

    /**
     * Sends the SDK fingerprint value as the payload of a "fingerprint" callback.
     */
    public void getFingerprint() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dc_Callback.callback("fingerprint", 10010, GSCPubCommon.getInstance().getFingerprint());
                }
            });
        }
    }

    /**
     * Reports "exit" with the fixed text "user exit game" only when the SDK calls onExit. No
     * callback is sent otherwise.
     */
    public void exit() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().exit(new ExitCallbackListener() {
                        @Override
                        public void onExit() {
                            Dc_Callback.callback("exit", 10010, "user exit game");
                        }
                    });
                }
            });
        }
    }

    /**
     * Reports a boolean under the tag "isLogin" rather than a string.
     */
    public void checkLogin() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().isLogin(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            // If the bundle has no "logined" key, the default false is sent with
                            // code 10010, so a missing key looks the same as "not logged in".
                            boolean logined = bundle.getBoolean("logined", false);

                            Dc_Callback.callback("isLogin", 10010, logined);
                        }

                        @Override
                        public void onFailed(BSGameSdkError error) {
                            Dc_Callback.callback("isLogin", error.getErrorCode(), error.getErrorMessage());
                        }

                        @Override
                        public void onError(BSGameSdkError error) {
                            Dc_Callback.callback("isLogin", error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * Works like checkLogin. A missing "isRealNameAuth" key is reported as false with code 10010.
     */
    public void isRealNameAuth() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().isRealNameAuth(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            boolean realNameAuth = bundle.getBoolean("isRealNameAuth", false);

                            Dc_Callback.callback("isRealNameAuth", 10010, realNameAuth);
                        }

                        @Override
                        public void onFailed(BSGameSdkError error) {
                            Dc_Callback.callback("isRealNameAuth", error.getErrorCode(), error.getErrorMessage());
                        }

                        @Override
                        public void onError(BSGameSdkError error) {
                            Dc_Callback.callback("isRealNameAuth", error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * The payload is the bundle's "tips" string, which is null if the SDK supplies none.
     */
    public void logout() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().logout(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            String tips = bundle.getString("tips");

                            Dc_Callback.callback("logout", 10010, tips);
                        }

                        @Override
                        public void onFailed(BSGameSdkError error) {
                            Dc_Callback.callback("logout", error.getErrorCode(), error.getErrorMessage());
                        }

                        @Override
                        public void onError(BSGameSdkError error) {
                            Dc_Callback.callback("logout", error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * The payload is a JSON string built the same way as login's, so keys whose values are null
     * are left out.
     */
    public void getUserInfo() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().getUserInfo(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            String uid = bundle.getString("uid");
                            String username = bundle.getString("username");
                            String accessToken = bundle.getString("access_token");
                            String expireTimes = bundle.getString("expire_times");
                            String refreshToken = bundle.getString("refresh_token");
                            String lastLoginTime = bundle.getString("last_login_time");
                            String avatar = bundle.getString("avatar");
                            String sAvatar = bundle.getString("s_avatar");
                            JSONObject json = new JSONObject();
                            try {
                                json.put("uid", uid);
                                json.put("username", username);
                                json.put("access_token", accessToken);
                                json.put("expire_times", expireTimes);
                                json.put("refresh_token", refreshToken);
                                // The bundle key is "last_login_time", but the JSON key is
                                // "lastLoginTime". It is the only key here whose name changes, so
                                // Unity must read the camel-case name.
                                json.put("lastLoginTime", lastLoginTime);
                                json.put("avatar", avatar);
                                json.put("s_avatar", sAvatar);
                            } catch (JSONException e) {
                            }

                            Dc_Callback.callback("getUserInfo", 10010, json.toString());
                        }

                        @Override
                        public void onFailed(BSGameSdkError error) {
                            Dc_Callback.callback("getUserInfo", error.getErrorCode(), error.getErrorMessage());
                        }

                        @Override
                        public void onError(BSGameSdkError error) {
                            Dc_Callback.callback("getUserInfo", error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * Forwards the bundle's "result" string as the payload, or null if it is absent.
     */
    public void accountProtect() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().accountProtect(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            String result = bundle.getString("result");

                            Dc_Callback.callback("accountProtect", 10010, result);
                        }

                        @Override
                        public void onFailed(BSGameSdkError error) {
                            Dc_Callback.callback("accountProtect", error.getErrorCode(), error.getErrorMessage());
                        }

                        @Override
                        public void onError(BSGameSdkError error) {
                            Dc_Callback.callback("accountProtect", error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * The success payload is always the fixed text "success". Anything in the SDK bundle is
     * ignored.
     */
    public void showAgreementWithLicence() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().showAgreementWithLicence(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            Dc_Callback.callback("agreementWithLicence", 10010, "success");
                        }

                        @Override
                        public void onFailed(BSGameSdkError error) {
                            Dc_Callback.callback("agreementWithLicence", error.getErrorCode(), error.getErrorMessage());
                        }

                        @Override
                        public void onError(BSGameSdkError error) {
                            Dc_Callback.callback("agreementWithLicence", error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * Works the same as showAgreementWithLicence, but reports under the tag
     * "agreementWithPrivacy".
     */
    public void showAgreementWithPrivacy() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().showAgreementWithPrivacy(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            Dc_Callback.callback("agreementWithPrivacy", 10010, "success");
                        }

                        @Override
                        public void onFailed(BSGameSdkError error) {
                            Dc_Callback.callback("agreementWithPrivacy", error.getErrorCode(), error.getErrorMessage());
                        }

                        @Override
                        public void onError(BSGameSdkError error) {
                            Dc_Callback.callback("agreementWithPrivacy", error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * On success, Unity receives a JSON string that always holds all eight captcha keys.
     */
    public void showGeetestView() {
        if (isInit) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GSCPubCommon.getInstance().showGeetestView(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            String geeCaptchaType = bundle.getString("captcha_type");
                            String geeImgToken = bundle.getString("image_token");
                            String geeCaptchaCode = bundle.getString("captcha_code");
                            String geeChallenge = bundle.getString("challenge");
                            String geeValidate = bundle.getString("validate");
                            String geeSECCode = bundle.getString("seccode");
                            String gt_user_id = bundle.getString("gt_user_id");
                            String captcha_json = bundle.getString("captcha_json");
                            JSONObject json = new JSONObject();
                            try {
                                // TextUtils.isEmpty turns both null and "" into "". Unlike the
                                // login payload, every key is therefore present. For example, a
                                // bundle without "validate" yields "validate":"".
                                json.put("gt_user_id", TextUtils.isEmpty(gt_user_id) ? "" : gt_user_id);
                                json.put("captcha_type", TextUtils.isEmpty(geeCaptchaType) ? "" : geeCaptchaType);
                                json.put("image_token", TextUtils.isEmpty(geeImgToken) ? "" : geeImgToken);
                                json.put("captcha_code", TextUtils.isEmpty(geeCaptchaCode) ? "" : geeCaptchaCode);
                                json.put("challenge", TextUtils.isEmpty(geeChallenge) ? "" : geeChallenge);
                                json.put("validate", TextUtils.isEmpty(geeValidate) ? "" : geeValidate);
                                json.put("seccode", TextUtils.isEmpty(geeSECCode) ? "" : geeSECCode);
                                json.put("captcha_json", TextUtils.isEmpty(captcha_json) ? "" : captcha_json);
                            } catch (JSONException e) {
                            }
                            Dc_Callback.callback("geetestView", 10010, json.toString());
                        }

                        @Override
                        public void onFailed(BSGameSdkError error) {
                            Dc_Callback.callback("geetestView", error.getErrorCode(), error.getErrorMessage());
                        }

                        @Override
                        public void onError(BSGameSdkError error) {
                            Dc_Callback.callback("geetestView", error.getErrorCode(), error.getErrorMessage());
                        }
                    });
                }
            });
        }
    }

    /**
     * Neither checks isInit nor touches the SDK, so it works before init. It returns silently when
     * Unity has no current activity.
     */
    public void showToast(final String msg) {
        if(UnityPlayer.currentActivity == null) return;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
