/*
 * Runs a server version check off the UI thread and reports it to the launching activity, which
 * must implement VersionCallback. onPreExecute shows a spinner that the user cannot cancel.
 * doInBackground picks the test, beta or live endpoint from the activity's intent extras and
 * fetches the response. onPostExecute closes the spinner and passes the parsed integer to the
 * callback, or finishes the activity with a toast if no response came back.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import tw.com.beltetia.paymentsdk.https.CustomHttpURLConnection;

public class CheckVersionAsync extends AsyncTask {
    private Activity activity;
    private String result;
    private ProgressDialog progressDialog;
    private String  url;

    public static int version;
    private VersionCallback callback;

    public CheckVersionAsync(Activity activity){
        this.activity = activity;
        // The cast throws ClassCastException unless the activity implements VersionCallback, so
        // construction fails before any dialog is built.
        callback =(VersionCallback)activity;
        initProgressDialog();
    }
    private void initProgressDialog(){
        //初始化 spinner 載入對話框
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }
    protected  String fetchVersion(String... strings) {
        // Missing extras default to test mode and non-beta. isBeta matters only when isTest is
        // true.
        boolean isTest = activity.getIntent().getBooleanExtra("isTest",true);
        boolean isBeta = activity.getIntent().getBooleanExtra("isBeta",false);

        if(isTest)
            url = isBeta? "https://test1api.mycard520.com.tw/MyBillingPaySDKAuthApi/Ver": "https://testapi.mycard520.com.tw/MyBillingPaySDKAuthApi/Ver";
        else
            url =  "https://api.mycard520.com.tw/MyBillingPaySDKAuthApi/Ver";

        // Any exception is only logged and leaves result null on a first run, which showResult
        // treats as an API error.
        try {
            result = CustomHttpURLConnection.getByHttpURLConnection(url,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** The version API that was asked; set once the check has run. */
    public String getUrl() {
        return url;
    }

    protected void showResult(String result){
        // Dismissing first closes the spinner on both branches.
        UiUtils.dismissProgressDialog(activity,progressDialog);
        if(result!=null) {
            // parseInt throws NumberFormatException on a non-numeric body. A body of "12" hands 12
            // to DoSyncResult.
            callback.DoSyncResult(Integer.parseInt(result));
        }else{
            activity.finish();
            Toast.makeText(activity,"CheckVersion_API Error",Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected Object doInBackground(Object[] params) {
        return fetchVersion();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        UiUtils.showProgressDialog(activity,progressDialog);
    }
}
