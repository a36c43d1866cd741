package tw.com.beltetia.paymentsdk.https;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.paymentsdk.baseLib.Logger;

public class WebViewActivity$MyJavaScript
{
  final WebViewActivity activity;

  WebViewActivity$MyJavaScript(WebViewActivity activity)
  {
    this.activity = activity;
  }

  @JavascriptInterface
  public void Call(String msg)
  {
    Logger.log(getClass(), "Call msg = " + msg);
    if (!msg.isEmpty())
    {
      try
      {
        JSONObject jsonObject = new JSONObject(msg.replace("***", ""));
        if ((jsonObject.optString("returnCode").equals("1")) && (jsonObject.optString("payResult").equals("3")))
          activity.finishWithResult(-1, new Intent().putExtra("PaySdkResult", msg));
        else
          activity.finishWithResult(0, new Intent().putExtra("PaySdkResult", msg));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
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
        Intent intent = Intent.parseUri(msg, 2);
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
    activity.finishWithResult(1, intent);
    activity.finish();
  }

  @JavascriptInterface
  public void CostPointsBilling(String msg)
  {
    Intent intent = new Intent();
    intent.putExtra("PaySdkResult", msg);
    intent.putExtra("From_To", "From_MyCardSDK_To_PaymentApp");
    intent.putExtra("Next_Step", "Do_CostPoint");
    activity.setResult(-1, intent);
    activity.finish();
  }

  @JavascriptInterface
  public void CostPointsBillingCancel()
  {
    activity.setResult(-999);
    activity.finish();
  }

  @JavascriptInterface
  public void openPrivacyPage(String url)
  {
    Logger.log(getClass(), "openPrivacyPage url = " + url);
    if (!url.isEmpty())
    {
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
      activity.startActivity(intent);
    }
  }
}
