/*
 * Robolectric tests for GoogleReferrerUtil, MetaReferrerUtil and what they leave in
 * ReferrerStorage. Each source is set up on the shadow package manager: a bound service for the
 * store referrer and a registered content provider for the other. The tests expect a call with
 * nothing stored to return null and store a result. That result is an empty object when the source
 * is absent, and a later call returns it. A flag in the app's metadata switches both lookups off.
 */
package cn.belnoro.android.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import cn.belnoro.android.storage.ReferrerStorage;
import cn.belnoro.android.utils.SdkSettings;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerUtilTest {
    /**
     * This action is used both in the service's intent filter and in the bind intent the shadow
     * answers, so the two must match.
     */
    private static final String BIND = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private Application app;
    private ReferrerStorage storage;

    /**
     * Serves the referrer row for the provider authority. Robolectric creates it from its class,
     * so the referrer value reaches it through the static field.
     */
    public static class FacebookProvider extends ContentProvider {
        static String referrer;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row with install_referrer, is_ct and actual_timestamp. The meta test expects
            // install_referrer back as referrer and actual_timestamp as actualTs.
            MatrixCursor cursor = new MatrixCursor(new String[] {"install_referrer", "is_ct", "actual_timestamp"});
            cursor.addRow(new Object[] {referrer, 1, 1700000000L});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = ReferrerStorage.getInstance(app);
        SdkSettings.load(app);
        // A non-empty app ID is the default. The meta test clears it to show that an empty ID
        // stores nothing.
        SdkSettings.setMetaAppId("fb-7");
    }

    private void installFacebook(String referrer) {
        // Clears stored referrers so the next getMetaReferrer call starts a fresh lookup instead
        // of returning the earlier result.
        app.getSharedPreferences(ReferrerStorage.PREFERENCES_NAME, 0).edit().clear().commit();
        FacebookProvider.referrer = referrer;
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.facebook.katana.provider.InstallReferrerProvider";
        info.packageName = "com.facebook.katana";
        info.name = FacebookProvider.class.getName();
        // Registering the same info with the shadow package manager makes the authority resolve to
        // this provider.
        Robolectric.buildContentProvider(FacebookProvider.class).create(info);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
    }

    @Test
    public void googleReferrerComesFromThePlayStoreService() throws Exception {
        // With no store service, the first call returns null. The next call returns an empty
        // object, which shows the empty result was stored.
        assertNull(GoogleReferrerUtil.getGoogleReferrer(app));
        assertEquals("{}", GoogleReferrerUtil.getGoogleReferrer(app).toString());
        // Clears that stored empty result; otherwise the calls below would return it instead of
        // querying the service.
        app.getSharedPreferences(ReferrerStorage.PREFERENCES_NAME, 0).edit().clear().commit();
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.android.vending").versionCode = 80837300;
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(BIND));
        // Binding with this intent connects to the Stub, whose c answers any request with a Bundle
        // holding only install_referrer and install_version.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=play");
                        details.putString("install_version", "1.0");
                        return details;
                    }
                });
        // The lookup has only started binding, so this call still returns null. Idling the main
        // looper delivers the connection so the result can be stored.
        assertNull(GoogleReferrerUtil.getGoogleReferrer(app));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject referrer = GoogleReferrerUtil.getGoogleReferrer(app);
        // Seven fields are expected even though the service supplied two values; install_referrer
        // appears under the key referrer.
        assertEquals(7, referrer.length());
        assertEquals("utm_source=play", referrer.getString("referrer"));
    }

    @Test
    public void metaReferrerComesFromTheFirstProviderThatResolves() throws Exception {
        // With an empty app ID the call returns null and storage stays null, unlike the stored
        // empty object further down.
        SdkSettings.setMetaAppId("");
        assertNull(MetaReferrerUtil.getMetaReferrer(app));
        assertNull(storage.getMetaReferrer());
        SdkSettings.setMetaAppId("fb-7");
        // With an ID but no provider installed, the call returns null and stores an empty object.
        assertNull(MetaReferrerUtil.getMetaReferrer(app));
        assertEquals("{}", storage.getMetaReferrer().toString());
        // A provider whose referrer is empty is handled like no provider: storage still holds an
        // empty object.
        installFacebook("");
        assertNull(MetaReferrerUtil.getMetaReferrer(app));
        assertEquals("{}", storage.getMetaReferrer().toString());
        installFacebook("utm_source=fb");
        // The first call stores the provider's row and returns null; the second call returns the
        // stored JSON.
        assertNull(MetaReferrerUtil.getMetaReferrer(app));
        JSONObject referrer = MetaReferrerUtil.getMetaReferrer(app);
        assertEquals("utm_source=fb", referrer.getString("referrer"));
        assertEquals(1700000000L, referrer.getLong("actualTs"));
    }

    @Test
    public void disabledReferrersLookNothingUp() {
        // Setting INSTALL_REFERRER_ENABLED to false in the app's metadata only takes effect once
        // SdkSettings.load reads it again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putBoolean(SdkSettings.INSTALL_REFERRER_ENABLED, false);
        SdkSettings.load(app);
        assertNull(GoogleReferrerUtil.getGoogleReferrer(app));
        assertNull(MetaReferrerUtil.getMetaReferrer(app));
        // Both storage reads stay null, so neither lookup stored anything.
        assertNull(storage.getGoogleReferrer());
        assertNull(storage.getMetaReferrer());
    }
}
