/*
 * Reads the Google Play install referrer and caches it through ReferrerStorage. getGoogleReferrer
 * returns the stored JSON when there is one. Otherwise it starts an asynchronous connection to the
 * install referrer service and returns null, so the caller gets nothing this time and only a later
 * call can see what the listener stored. A successful answer is stored as a JSON object of
 * referrer fields, and a not-supported or unavailable answer stores an empty object in its place.
 * All of this is skipped when SdkSettings turns install referrer off.
 */
package cn.belnoro.android.referrer;

import android.content.Context;

import cn.belnoro.android.storage.ReferrerStorage;
import cn.belnoro.android.utils.GELog;
import cn.belnoro.android.utils.SdkSettings;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONObject;

public class GoogleReferrerUtil {

    public static JSONObject getGoogleReferrer(Context context) {
        if (!SdkSettings.isInstallReferrerEnabled()) {
            GELog.i("GEGoogleReferrerUtil","GE getGoogleReferrer disabled");
            return null;
        }
        JSONObject referrerJson = ReferrerStorage.getInstance(context).getGoogleReferrer();
        if (referrerJson != null) {
            return referrerJson;
        }
        // These callbacks run after this method has already returned null, and they write to the
        // storage slot that the check above reads.
        startGoogleInstallReferrer(context, new ReferrerCallback() {
            @Override
            public void onSuccess(JSONObject referrerJson) {
                ReferrerStorage.getInstance(context).setGoogleReferrer(referrerJson);
            }

            @Override
            public void onFailure(String msg) {
                // An empty object is stored instead of nothing, so this failure fills the same
                // slot a success would.
                ReferrerStorage.getInstance(context).setGoogleReferrer(new JSONObject());
            }
        });
        return null;
    }

    private static void startGoogleInstallReferrer(final Context context, final ReferrerCallback callback) {
        try {
            GELog.d("GEGoogleReferrerUtil","getGoogleInstallReferrer start get InstallReferrerClient!");
            // An exception while building the client or starting the connection is only logged, so
            // no callback runs and nothing is stored.
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            GELog.d("GEGoogleReferrerUtil","getGoogleInstallReferrer get InstallReferrerClient end!");
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                // getInstallReferrer can throw a RemoteException after the
                                // connection drops, and the catch below then logs without calling
                                // the callback.
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                JSONObject retJson = new JSONObject();
                                retJson.put("referrer", response.getInstallReferrer()); //安装来源
                                // The timestamps are whole seconds from the service, and the
                                // client-side and server-side pairs are kept under separate keys.
                                retJson.put("referCTS", response.getReferrerClickTimestampSeconds()); //点击推广链接的时间
                                retJson.put("installBTS", response.getInstallBeginTimestampSeconds()); //下载/安装 时间
                                retJson.put("referCTSS", response.getReferrerClickTimestampServerSeconds());
                                retJson.put("installBTSS", response.getInstallBeginTimestampServerSeconds());
                                retJson.put("installVer", response.getInstallVersion()); //获取版本号
                                retJson.put("googlePIP", response.getGooglePlayInstantParam());
                                if (callback != null) {
                                    callback.onSuccess(retJson);
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // Only these two codes reach onFailure. Any other non-OK code, such as
                            // DEVELOPER_ERROR, only logs and leaves the stored value untouched.
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                if (callback != null) {
                                    callback.onFailure("GoogleInstallReferrer not supported");
                                }
                                // 继续执行 default 分支记录日志
                            default:
                                GELog.d("GEGoogleReferrerUtil","onInstallReferrerSetupFinished not supported:" + responseCode);
                        }
                    } catch (Throwable e) {
                        GELog.d("GEGoogleReferrerUtil","onInstallReferrerSetupFinished get referrerDetails failed:" + e.getMessage());
                    } finally {
                        // Closed on every answer, after the callback has run.
                        referrerClient.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // A disconnect only logs, so no callback runs and the stored value stays as it
                    // was.
                    GELog.d("GEGoogleReferrerUtil","getGoogleInstallReferrer onInstallReferrerServiceDisconnected");
                }
            });
        } catch (Exception e) {
            GELog.d("GEGoogleReferrerUtil","getGoogleInstallReferrer failed:" + e.getMessage());
        }
    }
}
