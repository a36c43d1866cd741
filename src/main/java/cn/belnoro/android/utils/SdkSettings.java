package cn.belnoro.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Static settings of the SDK. The collector's URL and the install referrer switch come from the
 * app manifest's meta-data, read again each time GEConfig.getInstance runs; the Meta app id is
 * set through GEConfig.setFbAppID.
 */
public class SdkSettings {
    public static final String COLLECTOR_URL = "cn.belnoro.android.COLLECTOR_URL";
    public static final String INSTALL_REFERRER_ENABLED = "cn.belnoro.android.INSTALL_REFERRER_ENABLED";

    private static volatile String collectorUrl;
    /**
     * True until load runs; load also gives true when the flag is missing.
     */
    private static volatile boolean installReferrerEnabled = true;
    /**
     * load never touches it, so it survives reloads.
     */
    private static volatile String metaAppId;

    public static void load(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            GELog.w("GESdkSettings", "app manifest not found: " + e.getMessage());
        }
        // No manifest entry or no meta-data both fall back to an empty bundle, so the defaults
        // apply.
        if (metaData == null) {
            metaData = new Bundle();
        }
        // Overwritten on each load; a missing entry sets it back to null.
        collectorUrl = metaData.getString(COLLECTOR_URL);
        installReferrerEnabled = metaData.getBoolean(INSTALL_REFERRER_ENABLED, true);
    }

    public static String getCollectorUrl() {
        return collectorUrl;
    }

    public static boolean isInstallReferrerEnabled() {
        return installReferrerEnabled;
    }

    public static String getMetaAppId() {
        return metaAppId;
    }

    public static void setMetaAppId(String appId) {
        metaAppId = appId;
    }
}
