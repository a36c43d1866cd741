/*
 * CheckVersionAsync reports the version to DoSyncResult. DoSyncResult builds the payment URL from
 * the launching intent's extras, puts it in the static url, and then starts WebViewActivity for a
 * result. When that result arrives, it becomes this activity's own result and the activity
 * finishes. Until DoSyncResult runs, nothing is shown and no result is set.
 */
package tw.com.beltetia.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import tw.com.beltetia.paymentsdk.baseLib.CheckVersionAsync;
import tw.com.beltetia.paymentsdk.baseLib.Logger;
import tw.com.beltetia.paymentsdk.baseLib.VersionCallback;
import tw.com.beltetia.paymentsdk.https.WebViewActivity;

/**
 * Started by MyCardSDK: checks the version, opens the payment page in WebViewActivity and hands
 * its result back unchanged.
 */
public class PSDKActivity extends Activity implements VersionCallback {
    private static final int REQUEST_PAYMENT = 1;

    /** The payment page that WebViewActivity loads. */
    public static String url;

    /**
     * Kept so that DoSyncResult can reuse the host of the version API.
     */
    private CheckVersionAsync versionCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        versionCheck = new CheckVersionAsync(this);
        versionCheck.execute();
    }

    @Override
    public void DoSyncResult(int version) {
        Intent intent = getIntent();
        // the payment page is on the same host as the version API
        Uri.Builder builder = Uri.parse(versionCheck.getUrl()).buildUpon().path("/MyBillingPaySDK/")
                .appendQueryParameter("AuthCode", intent.getStringExtra("AuthCode"))
                .appendQueryParameter("Ver", String.valueOf(version));
        // Count gives the number of ParamN extras to copy. For example, Count 2 adds Param0 and
        // Param1. Without Count, no parameters are added.
        int count = intent.getIntExtra("Count", 0);
        for (int i = 0; i < count; i++)
            builder.appendQueryParameter("Param" + i, intent.getStringExtra("Param" + i));
        // url must be set before WebViewActivity starts, because that activity reads it from this
        // static field.
        url = builder.build().toString();
        Logger.log(getClass(), "url = " + url);

        startActivityForResult(new Intent(this, WebViewActivity.class), REQUEST_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request's result is passed on. A cancelled page passes through as
        // RESULT_CANCELED, with whatever data it returned, even null.
        if (requestCode == REQUEST_PAYMENT) {
            setResult(resultCode, data);
            finish();
        }
    }
}
