package tw.com.beltetia.paymentsdk.https;

import android.view.View;

/** The close button: finishes with no result set, so the caller gets RESULT_CANCELED. */
public class CloseClickListener implements View.OnClickListener {
    private final WebViewActivity activity;

    public CloseClickListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
