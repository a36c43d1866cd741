/*
 * Static UI helpers that show or dismiss a progress dialog only while its activity is not
 * finishing, and convert dp to pixels.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class UiUtils {
    public static void showProgressDialog(Activity activity, ProgressDialog progressDialog) {
        if (!activity.isFinishing())
            progressDialog.show();
    }

    public static void dismissProgressDialog(Activity activity, ProgressDialog progressDialog) {
        // The isShowing check turns a second dismiss, or a dismiss before show, into a no-op.
        if (!activity.isFinishing() && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public static int dpToPx(Context context, int dp) {
        // Multiplies dp by the screen density and rounds: 3 dp at density 1.5 is 4.5, which rounds
        // to 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
