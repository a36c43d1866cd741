/*
 * Finishes the hosting WebViewActivity when the loaded page calls window.close(). A close from the
 * page therefore ends the screen the same way the close button does.
 */
package tw.com.beltetia.paymentsdk.https;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class PaymentChromeClient extends WebChromeClient {
    private final WebViewActivity activity;

    public PaymentChromeClient(WebViewActivity activity) {
        this.activity = activity;
    }

    /** The page's window.close(). */
    @Override
    public void onCloseWindow(WebView window) {
        activity.finish();
    }
}
