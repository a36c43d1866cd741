/*
 * Reads the Meta install referrer from a content provider of an installed Meta app and caches it
 * through ReferrerStorage. getMetaReferrer returns the stored JSON when there is one; otherwise it
 * runs the lookup with the app id from SdkSettings and returns null. The query runs on the calling
 * thread, so the callback has already stored its result before that null is returned, and only a
 * later call returns it. A failure stores an empty object, while an empty app id or a thrown
 * exception stores nothing.
 */
package cn.belnoro.android.referrer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.belnoro.android.storage.ReferrerStorage;
import cn.belnoro.android.utils.GELog;
import cn.belnoro.android.utils.SdkSettings;

import org.json.JSONObject;

public class MetaReferrerUtil {

    public static JSONObject getMetaReferrer(Context context) {
        if (!SdkSettings.isInstallReferrerEnabled()) {
            GELog.i("GEMetaReferrerUtil","GE getMetaReferrer disabled");
            return null;
        }
        JSONObject referrer = ReferrerStorage.getInstance(context).getMetaReferrer();
        if (referrer != null) {
            return referrer;
        }
        startMetaInstallReferrer(context, SdkSettings.getMetaAppId(), new ReferrerCallback() {
            @Override
            public void onSuccess(JSONObject param) {
                ReferrerStorage.getInstance(context).setMetaReferrer(param);
            }

            @Override
            public void onFailure(String msg) {
                ReferrerStorage.getInstance(context).setMetaReferrer(new JSONObject());
            }
        });
        return null;
    }

    private static void startMetaInstallReferrer(Context context, String metaAppId, ReferrerCallback callback) {
        // A null or empty app id returns without calling the callback, so nothing is stored for
        // this attempt.
        if (TextUtils.isEmpty(metaAppId)) {
            GELog.w("GEMetaReferrerUtil", "getMetaInstallReferrer failed, no metaId");
            return;
        }

        if (context == null) {
            GELog.w("GEMetaReferrerUtil", "getMetaInstallReferrer failed, context is invalid!");
            if (callback != null) {
                callback.onFailure("Context is null!!");
            }
            return;
        }

        Cursor cursor = null;
        try {
            String providerUri;
            if (context.getPackageManager().resolveContentProvider("com.facebook.katana.provider.InstallReferrerProvider", 0 ) != null) {
                providerUri = "content://com.facebook.katana.provider.InstallReferrerProvider/" + metaAppId;
            }else if (context.getPackageManager().resolveContentProvider("com.instagram.contentprovider.InstallReferrerProvider", 0 ) != null) {
                providerUri = "content://com.instagram.contentprovider.InstallReferrerProvider/" + metaAppId;
            } else if(context.getPackageManager().resolveContentProvider("com.facebook.lite.provider.InstallReferrerProvider", 0 ) != null) {
                providerUri = "content://com.facebook.lite.provider.InstallReferrerProvider/" + metaAppId;
            }else{
                // When none of the three providers is installed, this is reported as a failure,
                // which stores an empty object.
                GELog.w("GEMetaReferrerUtil", "getMetaInstallReferrer failed, Can not resolve ContentProvider!!");
                if (callback != null) {
                    callback.onFailure("Can not resolve ContentProvider!!");
                }
                return;
            }

            Uri uri = Uri.parse(providerUri);
            // Only these three columns are requested, and the getColumnIndex lookups below use the
            // same names.
            String[] projection = {"install_referrer", "is_ct", "actual_timestamp"};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);

            // Only the first row is read, and a null cursor or an empty result is reported as a
            // failure.
            if (cursor != null && cursor.moveToFirst()) {
                GELog.d("GEMetaReferrerUtil","resolveContentProvider success!");
                int referrerIdx = cursor.getColumnIndex("install_referrer");
                int actualTimeIdx = cursor.getColumnIndex("actual_timestamp");
                int isCtIdx = cursor.getColumnIndex("is_ct");

                // getColumnIndex returns -1 for a missing column, and reading index -1 throws; the
                // catch below only logs, so the callback is not called, and finally closes the cursor.
                long actualTimestamp = cursor.getLong(actualTimeIdx);
                int isCt = cursor.getInt(isCtIdx);
                String referrer = cursor.getString(referrerIdx);
                // An empty referrer counts as a failure even though the row and its timestamps
                // were read.
                if (TextUtils.isEmpty(referrer)) {
                    GELog.d("GEMetaReferrerUtil","meta install referrer is empty!");
                    callback.onFailure("install referrer is empty!!");
                    return;
                }
                if (callback != null) {
                    // actual_timestamp is stored as actualTs and install_referrer as referrer,
                    // while is_ct keeps its name.
                    JSONObject retJson = new JSONObject();
                    retJson.put("is_ct", isCt);
                    retJson.put("actualTs", actualTimestamp);
                    retJson.put("referrer", referrer);
                    callback.onSuccess(retJson);
                }
            } else {
                GELog.d("GEMetaReferrerUtil","resolve content resolver failed!");
                if (callback != null) {
                    callback.onFailure("Cursor is null or invalid!!");
                }
            }
        } catch (Throwable e) {
            // Any throw, including one from the provider check or the query, is only logged; no
            // callback runs, so nothing is stored.
            GELog.e("GEMetaReferrerUtil", "meta install referrer error!" + Log.getStackTraceString(e));
        } finally {
            // Closes the cursor on every path, the returns and a throw included.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
