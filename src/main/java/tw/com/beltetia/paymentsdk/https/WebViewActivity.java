/*
 * Hosts a payment page in a WebView built in code, with a dark toolbar holding a close button
 * above a WebView that fills the rest of the screen. onCreate shows a spinner, builds the views,
 * configures the WebView and loads the address in PSDKActivity.url. The page reports back through
 * the MyJavaScript bridge named "jsInterface", or by relaunching this activity with a "result"
 * query parameter handled in onNewIntent. Those result paths store the raw result text under
 * "PaySdkResult" and finish. Success requires returnCode "1" and payResult "3".
 */
package tw.com.beltetia.paymentsdk.https;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.paymentsdk.PSDKActivity;
import tw.com.beltetia.paymentsdk.baseLib.Logger;
import tw.com.beltetia.paymentsdk.baseLib.UiUtils;

public class WebViewActivity extends Activity {

    private ImageView closeButton;
    private WebView webView;
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("WebViewActivity", "onCreate()");

        // The spinner appears before any view exists. In this file only onDestroy closes it, and
        // dismissProgressDialog is public so that objects given this activity can close it too.
        showProgressDialog();
        setContentView(buildContentView());
        // Remote debugging of page content is on only when the app is built debuggable, which is
        // tested through the FLAG_DEBUGGABLE bit.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // initWebPage and setCloseListener use webView and closeButton, which buildContentView
        // assigns, so they must run after setContentView.
        initWebPage();
        setCloseListener();

    }

    /**
     * Each call creates new views and reassigns closeButton and webView.
     */
    private View buildContentView(){
        Log.e("WebViewActivity", "buildContentView()");

        LinearLayout layout_parent = buildParentView();
        RelativeLayout layout_toolbar = buildToolbar();
        closeButton = buildCloseButton();
        webView = buildWebView();

        layout_toolbar.addView(closeButton);

        layout_parent.addView(layout_toolbar);
        layout_parent.addView(webView);

        return layout_parent;
    }

    private LinearLayout buildParentView(){
        Log.e("WebViewActivity", "buildParentView()");
        LinearLayout layout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private RelativeLayout buildToolbar(){
        Log.e("WebViewActivity", "buildToolbar()");

        RelativeLayout relativeLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 0 keeps the toolbar at its wrapped height, while the WebView's weight 1 takes the
        // remaining vertical space.
        layoutParams.weight = 0;
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setBackgroundColor(Color.parseColor("#111111"));

        return relativeLayout;
    }

    private ImageView buildCloseButton(){
        Log.e("WebViewActivity", "buildImageClose()");

        ImageView imageView = new ImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END,RelativeLayout.CENTER_VERTICAL);
        imageView.setLayoutParams(layoutParams);

        imageView.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);

        int padding_dp = 14;
        int padding_px = UiUtils.dpToPx(this,padding_dp);
        imageView.setPadding(padding_px,padding_px,padding_px,padding_px);
        return imageView;
    }

    private WebView buildWebView(){
        Log.e("WebViewActivity", "buildWebView()");

        WebView view = new WebView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        view.setLayoutParams(layoutParams);
        return view;
    }

    private void setCloseListener(){
        closeButton.setOnClickListener(new CloseClickListener(this));
    }


    public void initWebPage( ){
        Log.e("WebViewActivity", "initWebPage()");

        // WebView Setting
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        // With multiple windows supported, window.open from the page goes to the chrome client's
        // window-creation callback instead of replacing the current page.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true); 			// Js 支援
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Only the public @JavascriptInterface methods of MyJavaScript can be reached from page
        // script, as window.jsInterface.Call(...) and so on.
        webView.addJavascriptInterface(new MyJavaScript(this), "jsInterface");   //webView與js介面

        webView.setWebViewClient(new PaymentWebViewClient(this));
        webView.setWebChromeClient(new PaymentChromeClient(this));

        Logger.log(getClass(),"URL = " +PSDKActivity.url);
        // The address is read from a static field when the page loads, so it must be set before
        // this activity starts.
        webView.loadUrl(PSDKActivity.url); // view loadurl
    }

    /** Opens an intent from the page in its app; with no such app, the page's fallback address, if it gives one. */
    public void openIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.log(getClass(), "No app for " + intent);
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null)
                runOnUiThread(() -> webView.loadUrl(fallback));
        }
    }

    /**
     * This only sets the result. Each caller in this file calls finish() afterwards.
     */
    public void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
    }

    public void showProgressDialog() {
        Log.e("WebViewActivity", "showProgressDialog()");
        // The dialog is created once and reused, so repeated calls never stack dialogs. It is not
        // shown while the activity is finishing.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        if(!isFinishing() && !progressDialog.isShowing())
            progressDialog.show();
    }

    public void dismissProgressDialog() {
        Log.e("WebViewActivity", "dismissProgress()");
        // Exceptions from dismiss are swallowed, for example when the dialog's window has already
        // been detached.
        try{
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }catch (Exception e){
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("WebViewActivity", "onDestroy()");

        dismissProgressDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("WebViewActivity", "onNewIntent()");
        setContentView(buildContentView());

        // With no data or no "result" parameter, the activity only finishes. In that case it keeps
        // any result set earlier, or RESULT_CANCELED if none was set.
        // {"returnCode":"1","payResult":"3"} gives RESULT_OK, while payResult "2" gives
        // RESULT_CANCELED. Either way the extra carries the unparsed text. Unparsable JSON is
        // logged, sets no result, and the activity still finishes.
        if (intent.getData() != null) {
            if (intent.getData().getQueryParameter("result") == null) {
                finish();
            } else {
                String data = intent.getData().getQueryParameter("result");
                Logger.logValue(getClass(), "result = ",data);
                try{
                    JSONObject jsonObject = new JSONObject(intent.getData().getQueryParameter("result"));
                    // optString returns "" for a missing key, so an absent field counts as failure
                    // instead of throwing.
                    if( jsonObject.optString("returnCode").equals("1") && jsonObject.optString("payResult").equals("3") )
                        finishWithResult(RESULT_OK, new Intent()
                            .putExtra("PaySdkResult", data));
                    else
                        finishWithResult(RESULT_CANCELED, new Intent()
                                .putExtra("PaySdkResult", data));

                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    finish();
                }

            }

        }else{
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("WebViewActivity", "onStart()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("WebViewActivity", "onPause()");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e("WebViewActivity", "onResume()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("WebViewActivity", "onStop()");
    }

    /**
     * Bridge exposed to page script. Its methods run on a WebView background thread and act on the
     * activity passed in.
     */
    public static class MyJavaScript
    {
      final WebViewActivity activity;

      MyJavaScript(WebViewActivity activity)
      {
        this.activity = activity;
      }

      @JavascriptInterface
      public void Call(String msg)
      {
        Logger.log(getClass(), "Call msg = " + msg);
        // An empty message is ignored, and the activity stays open.
        if (!msg.isEmpty())
        {
          try
          {
            // Occurrences of "***" are stripped only for parsing. For example,
            // ***{"returnCode":"1","payResult":"3"}*** gives RESULT_OK, but the stored extra still
            // holds the message with the markers.
            JSONObject jsonObject = new JSONObject(msg.replace("***", ""));
            if ((jsonObject.optString("returnCode").equals("1")) && (jsonObject.optString("payResult").equals("3")))
              activity.finishWithResult(RESULT_OK, new Intent().putExtra("PaySdkResult", msg));
            else
              activity.finishWithResult(RESULT_CANCELED, new Intent().putExtra("PaySdkResult", msg));
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
          // finish runs even after a JSONException, which leaves any result set earlier in place.
          activity.finish();
        }
      }

      @JavascriptInterface
      public void Call_LinePay(String msg)
      {
        Logger.log(getClass(), "Call_LinePay msg = " + msg);
        if (!msg.isEmpty())
        {
          try
          {
            // URI_ANDROID_APP_SCHEME accepts intent: and android-app: URIs. Clearing the component
            // and selector and adding BROWSABLE restricts the launch to activities that accept
            // browsable intents, instead of a component named in the URI.
            Intent intent = Intent.parseUri(msg, Intent.URI_ANDROID_APP_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.openIntent(intent);
          }
          catch (URISyntaxException e)
          {
            e.printStackTrace();
          }
        }
      }

      @JavascriptInterface
      public void Call_iStyle(String msg)
      {
        Logger.log(getClass(), "Call_iStyle msg:" + msg);
        Intent intent = new Intent();
        intent.putExtra("PaySdkResult", msg);
        // RESULT_FIRST_USER keeps this path apart from the OK and CANCELED results, and the
        // message is passed along unparsed.
        activity.finishWithResult(RESULT_FIRST_USER, intent);
        activity.finish();
      }

      @JavascriptInterface
      public void CostPointsBilling(String msg)
      {
        Intent intent = new Intent();
        intent.putExtra("PaySdkResult", msg);
        intent.putExtra("From_To", "From_MyCardSDK_To_PaymentApp");
        intent.putExtra("Next_Step", "Do_CostPoint");
        // Unlike Call, this sets RESULT_OK without inspecting msg and adds two fixed extras for
        // the receiver.
        activity.setResult(RESULT_OK, intent);
        activity.finish();
      }

      @JavascriptInterface
      public void CostPointsBillingCancel()
      {
        // Sets result code -999 with no data Intent.
        activity.setResult(-999);
        activity.finish();
      }

      @JavascriptInterface
      public void openPrivacyPage(String url)
      {
        Logger.log(getClass(), "openPrivacyPage url = " + url);
        if (!url.isEmpty())
        {
          // The WebView activity is not finished here, so the user returns to the same page.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          activity.startActivity(intent);
        }
      }
    }
}
