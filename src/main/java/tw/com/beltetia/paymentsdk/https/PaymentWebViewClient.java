/*
 * Controls navigation in the payment WebView. http and https links load in place. Any other URL is
 * parsed as an intent and passed to the activity to open outside the WebView. Page start shows the
 * activity's progress dialog and page finish dismisses it.
 */
package tw.com.beltetia.paymentsdk.https;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.com.beltetia.paymentsdk.baseLib.Logger;

public class PaymentWebViewClient extends WebViewClient {
    private final WebViewActivity activity;

    public PaymentWebViewClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the page itself.
        if (url.startsWith("http://") || url.startsWith("https://"))
            return false;
        // intent:, line: and apps' own schemes open in the app that handles them
        try {
            activity.openIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (Exception e) {
            Logger.log(getClass(), "Cannot open " + url + ": " + e);
        }
        // Returns true even when parsing or opening fails, so a non-web URL is never loaded in the
        // WebView.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.showProgressDialog();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.dismissProgressDialog();
    }
}
